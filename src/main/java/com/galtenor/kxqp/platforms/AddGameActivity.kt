/*
 * Shows a list of installed apps the user can pick to clone, then hands the chosen one off by
 * broadcast and closes. On create it builds the views, asks AddDataBuildUtil for the app list and
 * registers a receiver that reloads the list on an update broadcast. A loading dialog appears only
 * when nothing is cached. A tap goes through install, in-progress and support checks, sets
 * addInProgress, and runs the clone steps on a background thread. Those steps log events, send the
 * app to the list handler and finish the activity. A side letter index scrolls the list using the
 * adapter's letter positions.
 */
package com.galtenor.kxqp.platforms

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import analytics.Analytics
import applist.AppListAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.ui.view.IndexView
import com.galtenor.kxqp.util.AbiUtil
import com.galtenor.kxqp.util.ActionLogUtil
import com.galtenor.kxqp.util.AddDataBuildUtil
import com.galtenor.kxqp.util.ApkAbiProbe
import com.galtenor.kxqp.util.AppSupportManager
import com.galtenor.kxqp.util.BroadcastReceiverS
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.kxqp.util.FirstLaunchStats
import com.galtenor.kxqp.util.InstalledAppFilter
import com.galtenor.kxqp.util.LaunchState
import com.galtenor.kxqp.util.PackageUsageTracker
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.OfferType as ShortcutUrlBuilder
import com.galtenor.kxqp.util.ThreadUtil
import compat.ActivityTransition
import event.EventBuilder
import app.manage.AppEntry
import app.manage.ClonedAppManager
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import app.startconfig.UserAppReporter
import app.analytics.VersionManager

class AddGameActivity : BaseActivity() {

    private lateinit var context: Context
    private lateinit var recyclerView: RecyclerView
    private lateinit var noApkView: View
    private lateinit var listLayout: View
    private lateinit var adapter: AppListAdapter
    private lateinit var indexView: IndexView

    // 已开始添加应用后，不再响应新的点击
    private var addInProgress = false
    /**
     * Stays null when cached app info already exists, so onDataLoaded may hand null to
     * DialogUtil.dismiss.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Matches the action against one built from this package's name, the same string
     * registerUpdateReceiver filters on, and reloads the list without a loading dialog.
     */
    private val updateReceiver = BroadcastReceiverS { _, intent ->
        val action = intent?.action
        if (action == "${packageName}.add_game_update_view") {
            reloadAppList()
        }
    }

    /**
     * initViews must run before initData, since the data callback writes to recyclerView,
     * noApkView, listLayout and indexView, which are lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_game_main)
        context = this

        initViews()
        initData()
        registerUpdateReceiver()

        // Records in the shared store when the add page was opened.
        Analytics.logEvent("da_add_page")
        DataStore.store.lastAddTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Wrapped so that a failed unregister, such as when the receiver was never registered,
        // does not throw out of onDestroy.
        runCatching { unregisterReceiver(updateReceiver) }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).setText(R.string.add_game)
        findViewById<ImageView>(R.id.iv_back).apply {
            setImageResource(R.drawable.button_back)
            setOnClickListener { onBackClick() }
        }
        findViewById<TextView>(R.id.add_game_no_apk_text).setText(R.string.no_installed_app)
        noApkView = findViewById(R.id.add_game_no_apk_layout)
        listLayout = findViewById(R.id.add_game_list_layout)
        recyclerView = findViewById(R.id.add_game_rv)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val tvLetter = findViewById<TextView>(R.id.tv_letter)
        indexView = findViewById(R.id.index_view)
        // The index letters use the app color resource, resolved once here.
        val appColor = ResourceUtils.getColorValue(context, R.color.add_game_app_color)
        indexView.setTextColor(appColor)
        // The listener holds the activity so it can reach its recyclerView and adapter when a
        // letter is picked.
        indexView.setListener(LetterScrollListener(tvLetter, this))
    }

    private fun onBackClick() {
        finishWithAnimation()
    }

    private fun initData() {
        // Each row click goes to onAppClick with that row's entry.
        adapter = AppListAdapter(context) { appInfo -> onAppClick(appInfo) }

        val helper = AddDataBuildUtil
        // Without cached app info the load is a cold one, so a non-cancelable loading dialog is
        // shown. With a cache no dialog appears.
        if (!helper.hasCachedAppInfo()) {
            loadingDialog = LoadingDialogs.getInstance().showLoading(context, context.getString(R.string.loading), false)
            DialogUtil.show(loadingDialog)
        }
        // onDataLoaded switches to the main thread itself before touching views, so the callback's
        // thread does not matter here.
        helper.preCache(context, AddDataBuildUtil.AllAppInfoCallback { list -> onDataLoaded(list) })
    }

    /**
     * First-load path. It also closes the loading dialog and otherwise matches onAppListLoaded.
     */
    private fun onDataLoaded(list: List<AppEntry>) {
        ThreadUtil.runOnMainThread {
            DialogUtil.dismiss(loadingDialog)
            adapter.setData(filterInstalled(list))
            // The adapter is attached on the first result only. Later results just signal a full
            // data change to the adapter already attached.
            if (recyclerView.adapter == null) {
                recyclerView.adapter = adapter
            } else {
                adapter.notifyDataSetChanged()
            }
            updateEmptyState()
        }
    }

    /**
     * With zero items after filtering, the empty message replaces both the list and the letter
     * index.
     */
    private fun updateEmptyState() {
        if (adapter.itemCount == 0) {
            noApkView.visibility = View.VISIBLE
            listLayout.visibility = View.GONE
            indexView.visibility = View.GONE
        } else {
            noApkView.visibility = View.GONE
            listLayout.visibility = View.VISIBLE
            indexView.visibility = View.VISIBLE
        }
    }

    /**
     * Reload from the update broadcast, using the same source as initData but without a loading
     * dialog.
     */
    private fun reloadAppList() {
        AddDataBuildUtil.preCache(context, AddDataBuildUtil.AllAppInfoCallback { list -> onAppListLoaded(list) })
    }

    private fun onAppListLoaded(list: List<AppEntry>) {
        ThreadUtil.runOnMainThread {
            adapter.setData(filterInstalled(list))
            if (recyclerView.adapter == null) {
                recyclerView.adapter = adapter
            } else {
                adapter.notifyDataSetChanged()
            }
            updateEmptyState()
        }
    }

    /**
     * Drops entries whose package InstalledAppFilter excludes before the adapter or the empty
     * check sees them. An empty input gives an empty list and so the empty view.
     */
    private fun filterInstalled(list: List<AppEntry>): List<AppEntry> {
        return list.filter { !InstalledAppFilter.isExcludedPackage(context, it.packageName) }
    }

    private fun onAppClick(appInfo: AppEntry) {
        // Reported before any check, so the click is counted even when the tap is rejected below.
        EventReporter.report(context, "click_add_clone_app", mapOf("package_name" to appInfo.packageName))

        // The entry can be stale if the app was removed after the list was built.
        if (!ApkAbiProbe.isInstalled(context, appInfo.packageName)) {
            ToastUtil.show(context, R.string.uninstall)
            return
        }

        // Rejects any further tap once onCloneConfirmed has set the flag.
        if (addInProgress) {
            ToastUtil.show(context, R.string.toast_adv_animation)
            return
        }

        // Version and binary fields are looked up per click from the installed package.
        Analytics.logEvent("da_click_add_cloned_app") {
            mapOf(
                "package_name" to appInfo.packageName,
                "clone_name" to appInfo.appName,
                "is_popular" to if (adapter.isPopular(appInfo)) "yes" else "no",
                "cloned_vercode" to ApkAbiProbe.getVersionCode(context, appInfo.packageName),
                "cloned_vername" to ApkAbiProbe.getVersionName(context, appInfo.packageName),
                "cloned_binary" to if (AbiUtil.isArm64App(context, appInfo.packageName)) "64" else "32"
            )
        }

        // Cloning continues only through the callback passed here.
        AppSupportManager.checkSupportOrShowDialog(context, appInfo.packageName, {
            onCloneConfirmed(appInfo)
        })
    }

    private fun onCloneConfirmed(appInfo: AppEntry) {
        // Token type 6 marks apps the adapter reports as popular and 3 marks all others. The flag
        // is then set before any work starts, blocking further taps.
        if (adapter.isPopular(appInfo)) {
            ActionLogUtil.setTokenType(6)
        } else {
            ActionLogUtil.setTokenType(3)
        }
        addInProgress = true
        cloneApp(appInfo)
    }

    private fun cloneApp(appInfo: AppEntry) {
        // doClone and everything it calls run off the main thread.
        ThreadUtil.runInBackground { doClone(appInfo) }
    }

    private fun doClone(appInfo: AppEntry) {
        val packageName = appInfo.packageName

        // Timing and launch state are set before the hand-off broadcast below.
        FirstLaunchStats.recordAddStartTime(context)
        LaunchState.markTimestamp()
        LaunchState.enabled = true
        ActionLogUtil.setPackageName(packageName)
        PackageUsageTracker.onPackageStop(packageName)

        EventBuilder.create()
            .withCommonFields()
            .event("添加界面点击应用")
            .id(113000)
            .params(ShortcutUrlBuilder.buildPackageUrl(context, -1, packageName))
            .send(context)

        Analytics.logEvent("da_add_cloned_app") {
            mapOf(
                "refer" to "add_page",
                "is_first" to if (FirstLaunchStats.isFirstAdd(context)) "yes" else "no",
                "package_name" to appInfo.packageName,
                "clone_name" to appInfo.appName,
                "cloned_vercode" to ApkAbiProbe.getVersionCode(context, appInfo.packageName),
                "cloned_vername" to ApkAbiProbe.getVersionName(context, appInfo.packageName),
                "cloned_binary" to if (AbiUtil.isArm64App(context, appInfo.packageName)) "64" else "32"
            )
        }

        try {
            // Hands the chosen app, copied without its icon, to a receiver for the dlist action.
            // The action is built from the package name, and setPackage restricts delivery to this
            // app.
            val intent = Intent("${context.packageName}.action.dlist")
            intent.putExtra("type", VersionManager.typeCustom)
            intent.putExtra("app_info", appInfo.copyWithoutIcon())
            intent.setPackage(this.packageName)
            sendBroadcast(intent)

            // The activity finishes right after the broadcast, before the per-package dispatch and
            // config fetch that follow.
            finishWithAnimation()

            // For this one package name, a connectivity-change intent is dispatched to it through
            // ClonedAppManager.
            if ("com.tencent.mm" == packageName) {
                val wechatIntent = Intent("android.net.conn.CONNECTIVITY_CHANGE")
                ClonedAppManager.getInstance().dispatch(wechatIntent, listOf("com.tencent.mm"))
            }

            UserAppReporter.fetchStartAppConfig(context, packageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applied after finish, with no enter animation and zoom_out as the exit animation.
     */
    private fun finishWithAnimation() {
        finish()
        ActivityTransition.overridePendingTransition(this, 0, R.anim.zoom_out)
    }

    /**
     * This action string must stay identical to the one checked in updateReceiver.
     */
    private fun registerUpdateReceiver() {
        val filter = IntentFilter()
        filter.addAction("$packageName.add_game_update_view")
        ActivityTransition.registerReceiver(this, updateReceiver, filter)
    }

    companion object

    /**
     * 字母滚动监听器
     */
    class LetterScrollListener(
        private val letterView: TextView?,
        private val activity: AddGameActivity
    ) : IndexView.LetterListener {

        /**
         * Hides the floating letter when the finger leaves the index.
         */
        override fun onTouchUp() {
            letterView?.visibility = View.GONE
        }

        override fun onLetterChosen(s: String, position: Int) {
            // The overlay is optional and is updated only when present.
            letterView?.let {
                it.visibility = View.VISIBLE
                it.text = s
            }

            // Position 0 scrolls to the top whatever letter it shows.
            if (position == 0) {
                // 第一个索引，滚到顶部
                activity.recyclerView.scrollToPosition(0)
                return
            }

            // For example, if "M" maps to index 12, item 12 is aligned to the top edge with offset
            // 0. A negative index leaves the list where it is.
            val index = activity.adapter.getPositionForLetter(s)
            if (index >= 0) {
                val layoutManager = activity.recyclerView.layoutManager as LinearLayoutManager?
                if (layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(index, 0)
                }
            }
        }
    }
}
