/*
 * Shows a one-time page where the user picks which recommended installed apps to clone. The
 * companion runs the check once, takes up to 16 matched apps from a snapshot, logs eligibility and
 * hands the list to the activity through the static pendingList before starting it. onCreate reads
 * that list and preselects the first three apps in a four-column grid, with a placeholder that
 * expands to the rest. Cloning builds app info for each selected app, records refers, sends one
 * broadcast per app, logs analytics, then clears pendingList and finishes. The static
 * isOneTapActive is set before launch and cleared on every exit path.
 */
package com.galtenor.kxqp.ui

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.AppAdapter.Item
import com.galtenor.kxqp.ui.base.BaseNoAdFragmentActivity
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.ActionLogUtil
import com.galtenor.kxqp.util.AbiUtil
import com.galtenor.kxqp.util.ApkAbiProbe
import com.galtenor.kxqp.util.CloneReferTracker
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.FirstLaunchStats
import com.galtenor.kxqp.util.StartupHotAppListUtil as OneTapAppMatcher
import com.galtenor.kxqp.util.OpTutorialGuide
import com.galtenor.kxqp.util.RecommendListUtil
import app.manage.AppEntry
import prefs.SharedPrefsUtil
import app.analytics.VersionManager

/**
 * 一键分身页面：展示推荐应用列表，用户勾选后添加分身。
 */
class OneTapCloneActivity : BaseNoAdFragmentActivity(), View.OnClickListener {

    /**
     * The list reaches the activity through this static state, not through Intent extras, so it
     * exists only in process memory. If the process is recreated, onCreate sees null and finishes
     * at once.
     */
    companion object {
        private var pendingList: List<AppEntry>? = null
        private var matchComplete: Boolean = false
        /**
         * Default kept for trackPageView in case maybeShowOneTap never assigned a source.
         */
        private var listSource: String = "local_fallback"

        var isOneTapActive = false
            private set

        /**
         * The checked flag is written before the A/B test check. A user outside the test, or one
         * with no matching apps, uses up the single attempt and is never evaluated again.
         */
        fun maybeShowOneTap(context: Context) {
            val prefs = SharedPrefsUtil.getSharedPreferences(context, "extractInfo")
            if (prefs.getBoolean("oneTapCloneChecked", false)) return
            prefs.edit().putBoolean("oneTapCloneChecked", true).apply()
            if (!AbTestHelper.isFp1OrFp3Enabled()) return

            OneTapAppMatcher.initialize(context, true)
            OneTapAppMatcher.cancel()
            // A null snapshot falls back to RecommendListUtil.packageSource, matchComplete false
            // and an empty list, so no page is shown.
            val snapshot = OneTapAppMatcher.getOneTapSnapshot()
            val serverListStatus = RecommendListUtil.resolveStatus()
            val resolvedListSource = snapshot?.listSource ?: RecommendListUtil.packageSource
            val resolvedMatchComplete = snapshot?.matchComplete ?: false
            // Caps the page at 16 apps. With 20 matches, eligible_app_count reports 16, not 20.
            val list = snapshot?.apps.orEmpty().take(16)
            // The source and completeness are stored before the hasApps check, so they are set
            // even when the page is not shown.
            listSource = resolvedListSource
            matchComplete = resolvedMatchComplete
            val hasApps = list.isNotEmpty()
            trackEligibility(
                listSource = resolvedListSource,
                serverListStatus = serverListStatus,
                installedAppCount = snapshot?.installedAppCount ?: 0,
                eligibleAppCount = list.size,
                pageDisplayed = hasApps,
                matchComplete = resolvedMatchComplete,
            )
            // With no apps, pendingList keeps its earlier value and isOneTapActive is not changed.
            if (!hasApps) {
                return
            }
            pendingList = list
            isOneTapActive = true
            context.startActivity(
                Intent(context, OneTapCloneActivity::class.java)
            )
        }

        /**
         * skip_reason comes only from pageDisplayed, so an empty list is the only reason ever
         * logged.
         */
        private fun trackEligibility(
            listSource: String,
            serverListStatus: String,
            installedAppCount: Int,
            eligibleAppCount: Int,
            pageDisplayed: Boolean,
            matchComplete: Boolean,
        ) {
            Analytics.trackEvent("da_one_tap_eligibility_result") {
                mapOf(
                    "list_source" to listSource,
                    "server_list_status" to serverListStatus,
                    "installed_app_count" to installedAppCount,
                    "eligible_app_count" to eligibleAppCount,
                    "page_displayed" to pageDisplayed,
                    "match_complete" to matchComplete,
                    "skip_reason" to if (pageDisplayed) {
                        "none"
                    } else {
                        "no_eligible_apps"
                    },
                )
            }
        }
    }

    // 屏蔽返回键
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {}
    }

    private lateinit var adapter: AppAdapter
    private lateinit var rvApps: RecyclerView
    private lateinit var tvSkip: TextView
    private lateinit var tvClone: TextView

    /**
     * The set keeps tap order, but cloneSelectedApps orders the apps by the recommended list
     * instead.
     */
    private val selectedPackages = linkedSetOf<String>()
    /**
     * Assigned only after the null/empty check in onCreate. onClick reads it, and the views that
     * trigger onClick exist only after that point.
     */
    private lateinit var oneTapCloneList: List<AppEntry>
    private var moreExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val list = pendingList
        // Finishing before setContentView means the lateinit views are never set, so the return is
        // needed to keep setupViews from running.
        if (list.isNullOrEmpty()) {
            isOneTapActive = false
            finish(); return
        }
        oneTapCloneList = list

        // Set again because onDestroy clears the flag. On a configuration change the new instance
        // still finds pendingList and becomes active again.
        isOneTapActive = true
        setContentView(R.layout.activity_one_tap_clone)

        // Registered with this activity as lifecycle owner, so the callback is dropped when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)

        setupViews(list)
        refreshAdapter(list)
        trackPageView(list)
    }

    /**
     * The preselection is added before the first refreshAdapter, so those three rows start out
     * marked. updateCloneButton runs after tvClone is found.
     */
    private fun setupViews(allApps: List<AppEntry>) {
        // 默认全选前三个
        val initial = allApps.take(3)
        selectedPackages.addAll(initial.map { it.packageName })

        rvApps = findViewById(R.id.rvApps)
        tvClone = findViewById(R.id.tvClone)
        tvSkip = findViewById(R.id.tvSkip)

        // Four columns fit the three collapsed entries plus the placeholder in one row.
        rvApps.layoutManager = GridLayoutManager(this, 4)
        // The first callback gets the tapped app and passes it to toggleSelection. The trailing
        // callback calls expandMore.
        adapter = AppAdapter({ toggleSelection(it, allApps) }) { expandMore(allApps) }
        // Without an item animator, selection changes redraw without RecyclerView's default change
        // animation.
        rvApps.itemAnimator = null
        rvApps.adapter = adapter

        tvSkip.setOnClickListener(this)
        tvClone.setOnClickListener(this)
        updateCloneButton()
    }

    private fun refreshAdapter(allApps: List<AppEntry>) {
        val items = mutableListOf<Item>()
        // With 10 apps collapsed, this builds 3 entries plus one Placeholder, 4 items in all. With
        // 3 or fewer apps, every entry is shown and there is no placeholder.
        if (!moreExpanded && allApps.size > 3) {
            for (app in allApps.take(3)) {
                items += Item.Entry(app, selectedPackages.contains(app.packageName))
            }
            items += Item.Placeholder
        } else {
            for (app in allApps) {
                items += Item.Entry(app, selectedPackages.contains(app.packageName))
            }
        }
        adapter.setItems(items)
    }

    private fun toggleSelection(app: AppEntry, allApps: List<AppEntry>) {
        val wasSelected = selectedPackages.contains(app.packageName)
        val selected = if (wasSelected) {
            selectedPackages.remove(app.packageName)
            false
        } else {
            selectedPackages.add(app.packageName)
            true
        }
        // Updates only that package's row instead of rebuilding the item list.
        adapter.updateSelection(app.packageName, selected)
        updateCloneButton()
        trackSelection(app, allApps, selected)
    }

    private fun trackSelection(app: AppEntry, allApps: List<AppEntry>, selected: Boolean) {
        // Rank is 1-based and falls back to 1 if the package is missing. The fifth app gets rank 5
        // and logs entry_position "more".
        val rank = allApps.indexOfFirst { it.packageName == app.packageName }
            .takeIf { it >= 0 }
            ?.plus(1)
            ?: 1
        val entryPosition = if (rank <= 3) "initial" else "more"
        Analytics.trackEvent("da_one_tap_app_select") {
            mapOf(
                "package_name" to app.packageName,
                "recommendation_rank" to rank,
                "selection_action" to if (selected) "select" else "unselect",
                "entry_position" to entryPosition,
                "selected_count" to selectedPackages.size,
            )
        }
    }

    private fun updateCloneButton() {
        tvClone.isEnabled = selectedPackages.isNotEmpty()
    }

    /**
     * Appends apps 4 onward after the current items. The moreExpanded guard turns a second tap
     * into a no-op, and the flag is never reset.
     */
    private fun expandMore(allApps: List<AppEntry>) {
        if (moreExpanded) return
        moreExpanded = true
        val displayedApps = allApps.drop(3)
        val items = displayedApps.map { app ->
            Item.Entry(app, selectedPackages.contains(app.packageName))
        }
        adapter.appendItems(items)
        Analytics.trackEvent("da_one_tap_more_click") {
            mapOf(
                "eligible_app_count" to allApps.size,
                "displayed_app_count" to allApps.size,
                "selected_count" to selectedPackages.size,
            )
        }
    }

    /**
     * Selection order is replaced by list order. With list A, B, C and taps C then A, defaultApp
     * is A and autoCloneQueue is [C].
     */
    private fun cloneSelectedApps(allApps: List<AppEntry>) {
        if (selectedPackages.isEmpty()) return
        val selectedApps = allApps.filter { selectedPackages.contains(it.packageName) }
        if (selectedApps.isEmpty()) return
        val defaultApp = selectedApps.first()
        val autoCloneQueue = selectedApps.drop(1)
        trackCtaClick(defaultApp, selectedApps)
        // Timing starts before the build loop, so durationMs covers the builds, refer records,
        // broadcasts and add events.
        val placeholderStartedAt = System.currentTimeMillis()

        val versionManager = VersionManager.getInstance()
        versionManager.init(this)
        val successIds = mutableListOf<String>()
        val failedIds = mutableListOf<String>()
        // A non-null result from buildAppInfo counts as success. These lists feed only
        // trackPlaceholderResult, which ignores defaultApp.
        selectedApps.forEach { app ->
            val info = app.toInstalledInfo(this)
            if (versionManager.buildAppInfo(info.packageName, 0, false, info.path) != null) {
                successIds += app.packageName
            } else {
                failedIds += app.packageName
            }
        }


        val referTracker = CloneReferTracker.getInstance(this)
        // Only the first app in list order gets the "one_tap_first" refer. The same rule is used
        // for the add events below.
        selectedApps.forEachIndexed { index, app ->
            val refer = if (index == 0) "one_tap_first" else "one_tap"
            referTracker.record(0, app.packageName, refer)
        }

        // 广播 dlist 动作，每个选中应用一次
        selectedApps.forEach { app ->
            val intent = Intent("$packageName.action.dlist").apply {
                putExtra("type", VersionManager.typeObb)
                putExtra("pkg", app.packageName)
                setPackage(packageName)
            }
            sendBroadcast(intent)
        }

        // isFirst is read once, so every add event in this batch carries the same value.
        val isFirst = FirstLaunchStats.isFirstAdd(this)
        FirstLaunchStats.recordAddStartTime(this)
        selectedApps.forEachIndexed { index, app ->
            val addRefer = if (index == 0) "one_tap_first" else "one_tap"
            Analytics.trackEvent("da_add_cloned_app") {
                mapOf(
                    "refer" to addRefer,
                    "add_refer" to addRefer,
                    "is_first" to if (isFirst) "yes" else "no",
                    "package_name" to app.packageName,
                    "clone_name" to app.appName,
                    "cloned_vercode" to ApkAbiProbe.getVersionCode(
                        this@OneTapCloneActivity, app.packageName
                    ),
                    "cloned_vername" to ApkAbiProbe.getVersionName(
                        this@OneTapCloneActivity, app.packageName
                    ),
                    "cloned_binary" to if (AbiUtil.isArm64App(
                            this@OneTapCloneActivity, app.packageName
                        )
                    ) "64" else "32",
                )
            }
        }

        trackPlaceholderResult(
            placeholders = autoCloneQueue,
            successIds = successIds,
            failedIds = failedIds,
            durationMs = System.currentTimeMillis() - placeholderStartedAt,
        )
        ActionLogUtil.setTokenType(8)
        ActionLogUtil.setPackageName(defaultApp.packageName)
        OpTutorialGuide.dismissGuides(this)
        // Clearing the list makes a later launch that skips maybeShowOneTap finish immediately in
        // onCreate.
        pendingList = null
        isOneTapActive = false
        finish()
    }

    private fun trackPageView(allApps: List<AppEntry>) {
        // take(3) already returns the whole list when it has 3 or fewer apps, so both branches
        // give the same result for small lists.
        val preselectedApps = if (allApps.size > 3) {
            allApps.take(3)
        } else {
            allApps
        }
        Analytics.trackEvent("da_one_tap_page_view") {
            mapOf(
                "list_source" to listSource,
                "match_complete" to matchComplete,
                "recommended_app_ids" to allApps.map { it.packageName },
                "preselected_app_ids" to preselectedApps.map { it.packageName },
                "eligible_app_count" to allApps.size,
            )
        }
    }

    private fun trackCtaClick(defaultApp: AppEntry, selectedApps: List<AppEntry>) {
        Analytics.trackEvent("da_one_tap_cta_click") {
            mapOf(
                "first_app_id" to defaultApp.packageName,
                "selected_app_ids" to selectedApps.map { it.packageName },
                "selected_count" to selectedApps.size,
                "placeholder_count" to (selectedApps.size - 1).coerceAtLeast(0),
                "more_expanded" to moreExpanded,
            )
        }
    }

    private fun trackPlaceholderResult(
        placeholders: List<AppEntry>,
        successIds: List<String>,
        failedIds: List<String>,
        durationMs: Long,
    ) {
        val placeholderIds = placeholders.map { it.packageName }
        val placeholderIdSet = placeholderIds.toSet()
        // Only apps in the queue are counted. With queue [B, C], successes [A, B] and failures
        // [C], success_count is 1 and failure_count is 1, while A is left out.
        val successPlaceholderIds = successIds.filter { it in placeholderIdSet }
        val failedPlaceholderIds = failedIds.filter { it in placeholderIdSet }
        Analytics.trackEvent("da_one_tap_placeholder_result") {
            mapOf(
                "placeholder_app_ids" to placeholderIds,
                "success_count" to successPlaceholderIds.size,
                "failure_count" to failedPlaceholderIds.size,
                "failed_app_ids" to failedPlaceholderIds,
                "duration_ms" to durationMs,
            )
        }
    }

    private fun trackSkipClick() {
        Analytics.trackEvent("da_one_tap_skip_click") {
            mapOf(
                "selected_count" to selectedPackages.size,
                "more_expanded" to moreExpanded,
            )
        }
    }

    override fun onClick(v: View) {
        // A tap that isFastClick reports within its 1000 window is dropped, so a quick second tap
        // on tvClone does not run the clone flow twice.
        if (DialogUtil.isFastClick(1000)) return
        when (v) {
            tvSkip -> {
                trackSkipClick()
                // Skipping leaves pendingList untouched. Only the clone path clears it.
                isOneTapActive = false; finish()
            }
            tvClone -> {
                cloneSelectedApps(oneTapCloneList)
            }
        }
    }

    override fun onDestroy() {
        isOneTapActive = false
        super.onDestroy()
    }

    override fun onPause() {
        // Clears the flag as soon as finishing starts, without waiting for onDestroy.
        if (isFinishing) isOneTapActive = false
        super.onPause()
    }
}
