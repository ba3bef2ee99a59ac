/*
 * Shows the settings menu, where each row carries an integer tag from 1 to 9 and is attached to
 * GuideOverlayHelper. onClick switches on that tag to open a screen with a left-slide animation
 * and log an analytics event, or to flip the private-space switch. The switch state is kept in two
 * fields. onStop compares them and broadcasts a change only when they differ. The private-space
 * row and its gap are hidden when the views are set up.
 */
package com.brabezo.home.grid

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.AccountDeletionActivity
import com.galtenor.kxqp.ui.CollectLogsActivity
import com.galtenor.kxqp.ui.SubManagerActivity
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.VipUtils
import com.brabezo.home.grid.widget.PrivateToggle
import ext.GuideOverlayHelper
import analytics.Analytics

/**
 * 多功能设置界面
 */

class MoreSettingActivity : BaseFragmentActivity() {

    /**
     * Both start false. onStop compares them, so toggling once sends the broadcast and toggling
     * twice does not.
     */
    private var initialSwitchState: Boolean = false
    private var currentSwitchState: Boolean = false

    private lateinit var context: Context
    private lateinit var privateToggle: PrivateToggle
    private lateinit var rlPrivate: RelativeLayout
    private lateinit var rlAccountDeletion: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_setting)

        initViews()
    }

    /**
     * 查找视图并设置 tag，同时交给 GuideOverlayHelper 绑定到本页面。
     */
    private fun <T : View> findAndTagView(resId: Int, tag: Int): T {
        val view = findViewById<T>(resId)
        view?.let {
            it.tag = tag
            GuideOverlayHelper.attach(it, this)
        }
        return view!!
    }

    private fun initViews() {
        context = this
        // 标题
        findViewById<TextView>(R.id.tv_title).setText(R.string.setting)
        findViewById<View>(R.id.iv_back).setOnClickListener { v ->
            finish()
        }

        // 内存清理
        findAndTagView<View>(R.id.rl_task_manager, 1)

        // Faqs
        findAndTagView<View>(R.id.rl_faqs, 2)

        // 反馈
        findAndTagView<View>(R.id.rl_feedback, 3)

        // 关于
        findAndTagView<View>(R.id.rl_about, 4)
        findAndTagView<View>(R.id.rl_update, 5)

        // 私密空间
        rlPrivate = findAndTagView<RelativeLayout>(R.id.set_private, 6)

        // 订阅管理
        findAndTagView<RelativeLayout>(R.id.rl_subscription_manager, 7)

        // 收集日志
        findAndTagView<RelativeLayout>(R.id.rl_collect_logs, 8)


        rlPrivate.visibility = View.GONE
        findViewById<View>(R.id.v_gap1).visibility = View.GONE

        // 注销账号
        rlAccountDeletion = findAndTagView<RelativeLayout>(R.id.rl_account_deletion, 9)
    }

    override fun onClick(v: View) {
        // Tags are set as Ints and read back through their string form. A tag that is not a number
        // would throw here.
        when (v.tag.toString().toInt()) {
            1 -> {
                // 内存清理
                startActivity(
                    Intent(this, TaskManagerActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )

                // 统计点击内存
                Analytics.logClick("da_click_memory")
            }

            2 -> {
                startActivity(
                    Intent(this, FaqsActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )

            }

            3 -> {
                startActivity(
                    Intent(this, FeedbackActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )
            }

            // The about row and the update row both open AboutActivity and log the same click.
            4, 5 -> {
                startActivity(
                    Intent(this, AboutActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )

                // 统计关于设置点击
                Analytics.logClick("da_click_settings_about")
            }

            // Flips the local state and stores it through VipUtils. The state that onStop compares
            // is this field, not the toggle view.
            6 -> {
                // 点击私密空间
                privateToggle.toggle()
                currentSwitchState = !currentSwitchState
                VipUtils.setPrivateSwitch(context, currentSwitchState)

                // 统计私密空间点击
                Analytics.logWithSupplier("da_click_private_zone") {
                    mapOf("switch" to if (currentSwitchState) "off" else "on")
                }
            }

            7 -> {
                // 订阅管理
                startActivity(
                    Intent(this, SubManagerActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )
                // 统计订阅管理点击
                Analytics.logClick("da_click_subscription_management")
            }
            8 -> {
                // 上传日志
                startActivity(
                    Intent(this, CollectLogsActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )
                // 统计上传日志点击
                Analytics.logClick("da_click_collect_logs")
            }
            9 -> {
                // 注销账号
                startActivity(
                    Intent(this, AccountDeletionActivity::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this, R.anim.slide_left_in, R.anim.slide_left_out
                    ).toBundle()
                )
                // 统计注销账号点击
                Analytics.logClick("da_click_account_deletion")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The overlay on the account-deletion row is refreshed on every resume, including returns
        // from the screens opened here.
        GuideOverlayHelper.refresh(rlAccountDeletion)
    }

    override fun onStop() {
        super.onStop()
        // Example: starting false and toggled once gives true, so the broadcast is sent. It is
        // limited to this app's package with behavior 2, and the action is built from the package
        // name.
        val switchChanged = initialSwitchState != currentSwitchState
        if (switchChanged) {
            val intentAction = "${context.packageName}.action.switch.button"
            val intent = Intent(intentAction)
            intent.putExtra("behavior", 2)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }

    }

    companion object

}
