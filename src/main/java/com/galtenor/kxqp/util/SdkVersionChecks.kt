/*
 * Gates code on the device API level, with one method per level from 21 to 35. The methods for 23,
 * 33 and 34 carry @JvmStatic, so Java callers reach them as static calls.
 */
package com.galtenor.kxqp.util

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

/**
 * `Build.VERSION.SDK_INT >= X` 的统一判定：
 *
 * - X <= 23：恒返回 `true`，不读取 SDK_INT。
 * - 其余：判定真实 SDK_INT，`@ChecksSdkIntAtLeast` 让 Lint 认定调用点已被版本受控。
 */
object SdkVersionChecks {

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
    fun isAtLeastSdk21(): Boolean = true

    @JvmStatic
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.M)
    fun isAtLeastSdk23(): Boolean = true

    /**
     * This is the first level that reads SDK_INT. On an API 23 device, 23 >= 24 fails and this
     * returns false; on 24 or later it returns true.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    fun isAtLeastSdk24(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
    fun isAtLeastSdk26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.R)
    fun isAtLeastSdk30(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
    fun isAtLeastSdk31(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.TIRAMISU)
    fun isAtLeastSdk33(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    @JvmStatic
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun isAtLeastSdk34(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * Build.VERSION_CODES.VANILLA_ICE_CREAM must exist in the compile SDK for this line to build.
     */
    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    fun isAtLeastSdk35(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
}
