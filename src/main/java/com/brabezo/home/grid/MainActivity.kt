/*
 * Hosts the home screen and drives app startup around it. onCreate puts the single HomeFragment in
 * place, shows the privacy dialog, and launches a coroutine that runs setup and then
 * startWhenReady. startWhenReady polls AppBaseHelper.isReady through message 1 until StartupHelper
 * can start. Each resume requests the notification permission, may schedule a one-off delayed
 * AppBaseHelper.prepare through message 2, and feeds any pending launch source to the rating
 * prompt. Focus gains show the one-tap clone offer and the guide. The back callback leaves delete
 * mode before letting a real back press through, and onDestroy can kill the recorded lbcore
 * process and this one.
 */
package com.brabezo.home.grid

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.view.MotionEvent
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import app.analytics.GameShortcutManager
import app.manage.ToastUtil
import app.prefs.PrefsInitializer
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.permission.PermissionChecker
import com.galtenor.kxqp.phone.UsageHintUtils
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.AppInitializer
import com.galtenor.kxqp.util.ConsentHelper
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.kxqp.util.GradeDialogHelper
import com.galtenor.kxqp.util.GradeDialogManager
import com.galtenor.kxqp.util.MicroGInstaller
import com.galtenor.kxqp.util.PrivacyDialog
import com.galtenor.kxqp.util.RequestManager
import com.galtenor.kxqp.util.SocialAppPermissionHelper
import com.galtenor.kxqp.util.StartupHelper
import com.galtenor.kxqp.util.StartupHotAppListUtil
import com.galtenor.kxqp.ui.OneTapCloneActivity
import com.galtenor.kxqp.util.TaskRunner
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.UpdateUtil
import common.CoroutineLauncher
import analytics.Analytics
import prefs.SharedPrefsUtil
import event.EventBuilder
import vmversion.AppVersionUtils
import java.util.concurrent.atomic.AtomicBoolean
import app.main.MainApplication as MainModule

open class MainActivity : BaseFragmentActivity() {

    private lateinit var mainFragment: HomeFragment

    private lateinit var context: Context

    /**
     * While delete mode is on, back only switches it off. Otherwise the callback sets the shared
     * flag and disables itself for one dispatch, so onBackPressed reaches the next handler or the
     * default behaviour instead of re-entering this callback. It then re-enables itself for later
     * presses.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val isDeleteState = DataStore.deleteState().value
            // 日志消息（未输出）
            @Suppress("UNUSED_VARIABLE")
            val logMessage = { "handleOnBackPressed: isDeleteState = $isDeleteState" }
            if (isDeleteState) {
                DataStore.deleteState().value = false
            } else {
                getBackPressedFlag().set(true)
                isEnabled = false
                this@MainActivity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    private val taskRunner = TaskRunner()

    /**
     * Message 1 retries startWhenReady on the main thread. Message 2 hands
     * handleDelayedPermissionCheck to ThreadUtil.post instead of running it inline.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> startWhenReady()
                2 -> ThreadUtil.post { handleDelayedPermissionCheck() }
            }
        }
    }

    /**
     * True while a message 2 is pending. onResume sets it and handleDelayedPermissionCheck clears
     * it, so repeated resumes queue at most one check.
     */
    private var resumeChecked = false

    /** Home and recent-apps presses: a system broadcast that Android 8+ only hands to registered receivers. */
    private val homeKeyReceiver = HomeKeyReceiver()

    /**
     * Creates the fragment lazily, once, under the activity lock, and is called from both onCreate
     * and onWindowFocusChanged. It also runs ensureDefaultSettings on every call, which does work
     * only the first time.
     */
    @Synchronized
    private fun getMainFragment(): HomeFragment {
        // 确保默认设置已写入
        ensureDefaultSettings()
        if (!::mainFragment.isInitialized) {
            mainFragment = HomeFragment()
        }
        return mainFragment
    }

    /**
     * Polls without a retry limit: if the app is not ready at 0 ms and 500 ms but is ready at 1000
     * ms, StartupHelper.start runs on the third call. An exception is only printed and schedules
     * no further retry.
     */
    private fun startWhenReady() {
        try {
            if (AppBaseHelper.isReady()) {
                StartupHelper.start(context, 0)
            } else {
                val message = handler.obtainMessage(1)
                handler.sendMessageDelayed(message, 500)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 默认设置：仅当未设置过时，将默认选项设置为开启
    private fun ensureDefaultSettings() {
        // The flag is written before the toggle, and later calls read true and skip. A value the
        // user later changes on defaultToggle is therefore never reset to true here.
        val initObj = DataStore.defaultsInitialized()
        val inited = initObj.readValue()
        if (!inited) {
            val trueVal = true
            initObj.setValue(trueVal)
            DataStore.defaultToggle().setValue(trueVal)
        }
    }

    /**
     * An exception thrown while dispatching a touch is printed and the event is reported as
     * consumed, so it does not crash the activity.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        PrefsInitializer.init(this)
        // ADD: the hot-app matching starts with the home, ahead of the one-tap clone offer
        // (onWindowFocusChanged).
        StartupHotAppListUtil.initialize(this)
        // A missing key reads as true, so a fresh install counts as a first start. The key is
        // written false only inside the startup coroutine below.
        val sp = SharedPrefsUtil.getPrefs(context, "extractInfo")
        isFirstStart = sp.getBoolean("gameCenterFirstStart", true)
        setContentView(R.layout.ly_mainactivity)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainactivity, getMainFragment())
            .commit()
        // A fresh install asks for privacy consent first; agreeing runs the start steps that wait
        // for it, and the ad consent is gathered before any ad is requested.
        PrivacyDialog.showPrivacyDialog(this, object : PrivacyDialog.PrivacyCallback {
            override fun onAgree() {
                CoroutineLauncher.launch { MainModule.startAgreed() }
                ConsentHelper.checkConsent(this@MainActivity)
            }
            override fun onAlreadyAgreed() {}
        })

        // Setup finishes before readiness polling begins. The first-start record, the page events
        // and the MicroG request follow in that order.
        CoroutineLauncher.launch {
            AppInitializer.setup(context)
            startWhenReady()

            // Only the stored preference changes here; the companion isFirstStart stays true for
            // the rest of this process.
            if (isFirstStart) {
                sp.edit()
                    .putBoolean("gameCenterFirstStart", false)
                    .putLong("firstStartTime", System.currentTimeMillis())
                    .putBoolean("gameCenterMoveOldDir", false)
                    .putBoolean("gameCenterCfg", false)
                    .apply()

            }
            // 统计“进入主页面”
            val sub = EventBuilder.getInstance().create()
                .setName("打开主页面")
                .setId(115000)
                .build()
            sub.send(context)
            EventReporter.report(context, "enter_main_page")
            Analytics.logPage("da_main_page")

            taskRunner.execute {
                MicroGInstaller.requestAddMicroG(context, 0, "", 1)
            }
        }
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)
        // Exported because both actions are sent by the system, not by this app. The matching
        // unregisterReceiver is in onDestroy.
        ContextCompat.registerReceiver(this, homeKeyReceiver, IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS")
            .apply { addAction("com.android.systemui.recents.action.SHOW_GESTURE_VIEW") }, ContextCompat.RECEIVER_EXPORTED)
        UpdateUtil.current.checkToShowUpdateDialogAndRequest(this)
        CoroutineLauncher.launch {
            DataStore.cacheEntry().refresh()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(homeKeyReceiver)

        // When the version is non-zero, the lbcore process is killed if its recorded pid is
        // positive, and then this app's own process is killed.
        val ver = AppVersionUtils.getVersion(context)
        if (ver != 0) {
            val pid = GameShortcutManager.getInstance().lbcorePid
            if (pid > 0) {
                Process.killProcess(pid)
            }
            Process.killProcess(Process.myPid())
        }

        handler.removeCallbacksAndMessages(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest launch, not the
        // one that created the activity.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        CoroutineLauncher.launch {
            SocialAppPermissionHelper.checkNotificationPermission(context) {
                PermissionChecker.request(context) { result ->
                    if (result.isGranted()) {
                        // 用户允许权限
                        EventBuilder.getInstance().create()
                            .setName("主界面权限允许")
                            .setId(100000)
                            .setFlag(1)
                            .build()
                            .upload(context)
                        UsageHintUtils.setPermissionGranted(true)
                    } else if (result.isDenied()) {
                        // 用户拒绝权限
                        ToastUtil.show(context, R.string.permission_string)
                        EventBuilder.getInstance().create()
                            .setName("主界面权限拒绝")
                            .setId(100000)
                            .setFlag(2)
                            .build()
                            .upload(context)
                        UsageHintUtils.setPermissionGranted(false)
                    }
                }
            }
        }

        // 延迟检查，加入防重入机制
        if (!AppBaseHelper.isReady() && !resumeChecked) {
            resumeChecked = true
            handler.removeMessages(2)
            handler.sendEmptyMessageDelayed(2, 10)
        }

        RequestManager.startServiceDelayed(this)
        // back from a clone launch: its source (1 grid, 2 shortcut) counts toward the rating prompt once
        val launchSource = SharedPrefsUtil.getInt(context, "grade_config", "launch_source", 0)
        if (launchSource != 0) {
            SharedPrefsUtil.remove(context, "grade_config", "launch_source")
            GradeDialogManager.processGrade(context, launchSource)
        }
        GradeDialogHelper.shouldShowGradeDialog(this)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Prepares only if readiness still has not arrived. Clearing the flag lets the next onResume
     * schedule another check.
     */
    private fun handleDelayedPermissionCheck() {
        if (!AppBaseHelper.isReady()) {
            AppBaseHelper.prepare(context)
        }
        resumeChecked = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, whether focus is gained or lost; the offer and the guide
        // below run only on a gain.
        getMainFragment().refreshAfterAddApp()
        // The one-time one-tap clone offer, once the home is in front; then the tutorial guide.
        if (hasFocus) {
            OneTapCloneActivity.maybeShowOneTap(this)
            getMainFragment().showGuideIfNeeded()
        }
    }

    companion object {
        @JvmField
        var isFirstStart = false

        /**
         * Starts true, and the back callback sets it true before passing the press on.
         */
        private val backPressedFlag = AtomicBoolean(true)

        fun getBackPressedFlag():AtomicBoolean{
            return backPressedFlag
        }

        fun start(context: Context){
            context.startActivity(createIntent(context))
        }

        /**
         * Explicit intent with no extras or flags. start passes the context straight to
         * startActivity, so a non-activity context gets no task flag from here.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }
}
