package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.info.DualaidApkInfoUser
import com.brabezo.u4t.epr54wtc.yni85dp53jjkr

object VersionLimitUtil {

    private const val TAG = "VersionLimitUtil"
    private var mNewUserVersion = -1

    /**
     * The cache has three states. -1 means not yet read, 0 means nothing is stored, and any other
     * value has been pinned. The first call with nothing stored saves the current apk version, and
     * later upgrades never change it. For example, a user first seen at 450 still reports 450
     * after updating to 470, so useGPDownload (>= 469) stays false.
     */
    private fun initNewUserVersion(context: Context): Int {
        if (mNewUserVersion == -1) {
            mNewUserVersion =
                yni85dp53jjkr.getIntSpValue(context, "hello", "new_user_version", 0)
        }
        if (mNewUserVersion == 0) {
            mNewUserVersion = DualaidApkInfoUser.getApkVersion(context)
            yni85dp53jjkr.setIntSpValue(
                context, "hello", "new_user_version",
                mNewUserVersion
            )
        }
        return mNewUserVersion
    }

    fun setNewUserVersion(context: Context) {
        initNewUserVersion(context)
    }

    fun getNewUserVersion(context: Context): Int {
        return initNewUserVersion(context)
    }

    /**
     * 418及以上的新助手文件目录名加上前缀
     */
    @JvmStatic
    fun useNewAssistantSuffix(context: Context): Boolean {
        // The threshold is inclusive: 418 itself returns true.
        val b: Boolean = initNewUserVersion(context) >= 418
        return b
    }

    /**
     * 通过版本判断确定是否使用老版本新用户体系
     */
    @JvmStatic
    fun useLocalNewUser(context: Context): Boolean {
        return initNewUserVersion(context) >= 410
    }

    /**
     * app引导页 从 vc461 开始使用
     */
    @JvmStatic
    fun useAppGuide(context: Context): Boolean {
        val v = initNewUserVersion(context)
        return v >= 461
    }

    /**
     * 隐私协议dialog 从vc444开始
     */
    @JvmStatic
    fun hasPrivacyDialog(context: Context): Boolean {
        val v = initNewUserVersion(context)
        return v >= 444
    }

    fun useGPDownload(context: Context): Boolean {
        val v = initNewUserVersion(context)
        return v >= 469
    }

    /**
     * 用新的广告统计
     */
    fun newAdStatistic(context: Context): Boolean {
        initNewUserVersion(context)
        return false
    }

    /**
     * 回退sp中app的包名，vc<=486
     */
    fun rollbackSpApp(context: Context): Boolean {
        val v = initNewUserVersion(context)
        // The bound is inclusive, so 486 still rolls back and 487 does not.
        return v <= 486
    }

    /**
     * 是否屏蔽打开图标功能
     */
    fun notSupportEnable(context: Context): Boolean {
        initNewUserVersion(context)
        return false
    }
}
