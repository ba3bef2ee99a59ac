/*
 * Click handler for the incognito entry. It drops rapid repeat taps and does nothing while edit
 * mode is active; otherwise it records the click and opens the incognito tools screen.
 */
package com.brabezo.home.grid

import android.view.View
import analytics.Analytics
import com.galtenor.kxqp.disguise.IncognitoToolsActivity
import com.galtenor.kxqp.util.EditStateToast
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class IncognitoClickListener(
    private val lastClickTime: Ref.LongRef,
    private val interval: Long,
    private val home: HomeFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // 检查点击间隔
        val currentTime = System.currentTimeMillis()
        // With interval 500 and a last click at 1000, clicks at 501 through 1499 are dropped; abs
        // treats earlier timestamps like later ones.
        if (abs(currentTime - lastClickTime.element) < interval) {
            return
        }
        lastClickTime.element = currentTime
        
        // 检查编辑状态
        if (EditStateToast.checkEditingState(home.mContext)) {
            return
        }
        
        // 标记点击事件和打点
        home.clickIncognitoEntry()
        Analytics.logEvent("da_click_incognito_entry", ReferParamsProvider)
        
        // 启动伪装工具页面
        IncognitoToolsActivity.start(home.mContext)
    }
}
