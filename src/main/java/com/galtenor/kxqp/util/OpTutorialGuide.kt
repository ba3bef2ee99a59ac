/*
 * Decides whether to show a one-time tutorial overlay on the home app grid, and places it next to
 * either the first recommended card or the add button. showGuideIfNeeded runs a chain of gates and
 * can re-enter itself. It re-enters after the recommend list loads, and again after the adapter's
 * recommend data is replaced. Only then does it post one of the two show paths. Both guides reuse
 * the single rl_guide ConstraintLayout, rebuilding its constraints each time. The in-memory
 * guideShown flag and the two persisted DataStore dismissal flags are shared across calls. The
 * recommend guide is tried first, and touching it decides whether the add-button guide follows.
 */
package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.brabezo.home.grid.AppGridAdapter
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.OneTapCloneActivity
import download.DownloadManager
import prefs.SharedPrefsUtil
import analytics.Analytics
import ui.DensityUtil
import ext.GuideOverlayHelper

/**
 * OP 首页引导管理器
 *
 * [AppGridAdapter.recommendList] 非空时，在首个推荐卡片 appName 下方显示推荐引导；
 * 推荐引导关闭后或无推荐时，在 add app 按钮左侧显示添加引导。
 */
object OpTutorialGuide {

    /**
     * True from the moment either overlay is shown until a touch hides it or showGuideIfNeeded
     * finds rl_guide no longer visible; it lives in this object, not in persisted storage.
     */
    private var guideShown = false

    /**
     * Safe to call repeatedly: every exit path either returns, defers itself through a callback or
     * post, or posts one show attempt that re-checks guideShown and the dismissal flags before
     * acting.
     */
    @JvmStatic
    fun showGuideIfNeeded(
        activity: Activity?,
        gridView: RecyclerView?,
        appAdapter: AppGridAdapter?,
        addBtn: View?
    ) {
        val recommendDismissed = isRecommendGuideDismissed()
        val plusDismissed = isPlusGuideDismissed()
        // Once both guides are persisted as dismissed, nothing else is evaluated.
        if (recommendDismissed && plusDismissed) return
        if (DialogUtil.isDialogShowing(activity)) return
        if (gridView == null || appAdapter == null || addBtn == null) return
        if (!AbTestHelper.isFp1OrFp2Enabled()) return

        // Recovers a stale flag: if the overlay was hidden by another path without clearing
        // guideShown, the flag is reset so a guide can appear again.
        if (guideShown) {
            val rlGuide = activity!!.findViewById<ConstraintLayout?>(R.id.rl_guide)
            if (rlGuide != null && rlGuide.visibility == View.VISIBLE) return
            guideShown = false
        }

        // If any downloaded entry has isPreToList false, both guides are permanently marked
        // dismissed rather than just skipped this time.
        if (hasUnlistedApps(activity!!)) {
            dismissAllGuides(activity)
            return
        }

        if (!SharedPrefsUtil.getBoolean(activity, "extractInfo", "oneTapCloneChecked", false)) {
            return
        }

        if (OneTapCloneActivity.isOneTapActive) return

        // Not ready yet: requests the list and re-enters with the same arguments when the callback
        // fires; the callback's list itself is ignored.
        if (!StartupHotAppListUtil.isRecommendReady()) {
            StartupHotAppListUtil.getRecommendAppInfoList(
                activity,
                DownloadManager.getInstance(activity).getMDownloadedAppList(),
                { list -> onDownloadListLoaded(activity, gridView, appAdapter, addBtn, list) }
            )
            return
        }

        val recommendList = StartupHotAppListUtil.getReadyRecommendList().orEmpty()
        val currentPkgs = AppGridAdapter.recommendList.map { it.packageName }
        val recommendPkgs = recommendList.map { it.packageName }
        // List equality is order-sensitive, so adapter [a, b] against ready [b, a] counts as a
        // change. The adapter is replaced and refreshed, and the retry is posted so the new items
        // are laid out before any view is measured.
        if (currentPkgs != recommendPkgs) {
            AppGridAdapter.replaceAll(recommendList)
            appAdapter.onRefresh()
            gridView.post { retryShowGuide(activity, gridView, appAdapter, addBtn) }
            return
        }
        val adapterRecommendList = AppGridAdapter.recommendList
        // With no recommend items, a not-yet-dismissed recommend guide is marked dismissed, so
        // later calls go straight to the add-button guide.
        if (!recommendDismissed && adapterRecommendList.isNotEmpty()) {
            gridView.post { showRecommendGuideDeferred(activity, gridView, appAdapter, addBtn) }
        } else if (!plusDismissed) {
            if (!recommendDismissed && adapterRecommendList.isEmpty()) markRecommendGuideDismissed()
            addBtn.post { showPlusGuideDeferred(activity, addBtn) }
        }
    }

    /**
     * Callback target for the recommend list request; it simply repeats the full gate chain.
     */
    private fun onDownloadListLoaded(
        activity: Activity,
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        addBtn: View,
        @Suppress("UNUSED_PARAMETER") list: List<*>
    ) {
        showGuideIfNeeded(activity, gridView, appAdapter, addBtn)
    }

    /**
     * Runs after a grid post, once the refreshed recommend items have had a layout pass.
     */
    private fun retryShowGuide(
        activity: Activity,
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        addBtn: View
    ) {
        showGuideIfNeeded(activity, gridView, appAdapter, addBtn)
    }

    /**
     * Re-checks state at post time, because another call may have shown or dismissed a guide
     * between posting and running.
     */
    private fun showRecommendGuideDeferred(
        activity: Activity,
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        addBtn: View
    ) {
        if (guideShown || isRecommendGuideDismissed()) return
        showRecommendGuide(activity, gridView, appAdapter, addBtn)
    }

    private fun showPlusGuideDeferred(activity: Activity, addBtn: View) {
        if (guideShown || isPlusGuideDismissed()) return
        showPlusGuide(activity, addBtn)
    }

    /**
     * Anchors a text bubble below the app name of the first recommend card, with an up arrow under
     * the card's horizontal center.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showRecommendGuide(
        activity: Activity,
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        addBtn: View
    ) {
        if (isRecommendGuideDismissed() || guideShown) return
        val list = AppGridAdapter.recommendList
        if (list.isEmpty()) return

        val rlGuide = activity.findViewById<ConstraintLayout>(R.id.rl_guide) ?: return
        if (rlGuide.visibility == View.VISIBLE) return

        val position = appAdapter.getTypeStartPosition(1)
        // Falls back to the layout manager when no view holder is bound; if the card has no view
        // yet, nothing is shown and guideShown stays false.
        val itemView = gridView.findViewHolderForAdapterPosition(position)?.itemView
            ?: gridView.layoutManager?.findViewByPosition(position) ?: return

        val appData = list[0]
        val tvContent = rlGuide.findViewById<TextView>(R.id.tv_guide_content)
        val ivArrow = rlGuide.findViewById<ImageView>(R.id.iv_down_arrow)
        styleGuideViews(tvContent, ivArrow, arrowUp = true)
        tvContent.text = buildRecommendTutorialText(activity, appData.appName.orEmpty(), tvContent)

        // All screen coordinates are converted into rl_guide's own space by subtracting its screen
        // origin, since the margins applied below are relative to it.
        val guideLoc = intArrayOf(0, 0)
        rlGuide.getLocationOnScreen(guideLoc)
        val anchorView = itemView.findViewById<View>(R.id.item_app_name) ?: itemView
        val cellLayer = anchorView.parent as? View ?: anchorView
        val tvLoc = intArrayOf(0, 0)
        anchorView.getLocationOnScreen(tvLoc)
        val cellLoc = intArrayOf(0, 0)
        cellLayer.getLocationOnScreen(cellLoc)

        // Example: name container at screen x 300 with width 200 and guide origin x 0 gives
        // cellCenterX 400.
        val cellCenterX = cellLoc[0] + cellLayer.width / 2 - guideLoc[0]
        val arrowTopYOnScreen = tvLoc[1] + anchorView.height
        val arrowTopY = arrowTopYOnScreen - guideLoc[1]
        val arrowWidth = DensityUtil.dp2px(10, activity)
        val contentMargin = DensityUtil.dp2px(12, activity)
        val guideWidth = DensityUtil.dp2px(240, activity)
        val guideHeight = DensityUtil.sp2px(40, activity)
        val screenWidth = activity.resources.displayMetrics.widthPixels

        // The text is measured up front, with width at most guideWidth and exactly guideHeight
        // tall, so its wrapped width is known before the constraints are built.
        tvContent.maxWidth = guideWidth
        tvContent.measure(
            View.MeasureSpec.makeMeasureSpec(guideWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(guideHeight, View.MeasureSpec.EXACTLY)
        )
        val actualWidth = tvContent.measuredWidth.coerceAtLeast(1)

        val tvLeft = cellCenterX - actualWidth / 2
        // Keeps the bubble within contentMargin of both screen edges. Example: screen 1080, width
        // 600, margin 36, cellCenterX 200 gives tvLeft -100, which is clamped to 36 within the
        // range 36 to 444. The upper bound is raised to at least the lower one because coerceIn
        // throws when min exceeds max.
        val safeLeft = tvLeft.coerceIn(
            contentMargin,
            (screenWidth - actualWidth - contentMargin).coerceAtLeast(contentMargin)
        )

        // Side constants follow ConstraintSet: 1 left, 2 right, 3 top, 4 bottom, 0 the parent. The
        // arrow is pinned by top and left margins, and the text hangs from the arrow's bottom with
        // its left margin set to safeLeft.
        val cs = ConstraintSet().apply {
            clone(rlGuide)
            forceLeftToRight(rlGuide)
            applyArrowConstraints(this, tvContent.id, ivArrow.id)
            connect(ivArrow.id, 3, 0, 3)
            connect(ivArrow.id, 1, 0, 1)
            // Negative offsets, such as an anchor above the overlay's origin, are clamped to 0.
            setMargin(ivArrow.id, 3, arrowTopY.coerceAtLeast(0))
            setMargin(ivArrow.id, 1, (cellCenterX - arrowWidth / 2).coerceAtLeast(0))
            connect(tvContent.id, 3, ivArrow.id, 4)
            connect(tvContent.id, 1, 0, 1)
            clear(tvContent.id, 4)
            clear(tvContent.id, 2)
            constrainMaxWidth(tvContent.id, guideWidth)
            constrainWidth(tvContent.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(tvContent.id, guideHeight)
            setMargin(tvContent.id, 1, safeLeft)
            setMargin(tvContent.id, 3, 0)
        }
        cs.applyTo(rlGuide)

        // Only ACTION_DOWN is handled, and the listener returns false, so it never consumes the
        // event itself.
        rlGuide.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A hit on the add button, or on the grid's type-2 item, takes precedence; a
                // recommend-card hit only counts when neither was hit.
                val hitPlus = isPointInView(addBtn, event.rawX, event.rawY)
                        || isTouchOnPlusItem(gridView, appAdapter, event.rawX, event.rawY)
                val hitClone = !hitPlus && isTouchOnRecommendItems(gridView, appAdapter, event.rawX, event.rawY)
                onGuideTouchResult(activity, hitClone, hitPlus, addBtn)
                GuideOverlayHelper.hide(v)
            }
            false
        }

        GuideOverlayHelper.show(rlGuide)
        guideShown = true
        // Parameters are supplied through a lambda, and a null package name is logged as an empty
        // string.
        Analytics.logEventLazy("da_show_recommd_tutorial") {
            mapOf("package_name" to (appData.packageName ?: ""))
        }
    }

    /**
     * Places the bubble to the left of the add button, vertically centered on it, with the arrow
     * rotated to point right at the button.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showPlusGuide(activity: Activity, addBtn: View) {
        if (isPlusGuideDismissed() || guideShown) return

        val rlGuide = activity.findViewById<ConstraintLayout>(R.id.rl_guide) ?: return
        if (rlGuide.visibility == View.VISIBLE) return

        val tvContent = rlGuide.findViewById<TextView>(R.id.tv_guide_content)
        val ivArrow = rlGuide.findViewById<ImageView>(R.id.iv_down_arrow)
        styleGuideViews(tvContent, ivArrow, arrowUp = false)
        tvContent.text = buildPlusTutorialText(activity)

        val guideLoc = intArrayOf(0, 0)
        rlGuide.getLocationOnScreen(guideLoc)
        val plusLoc = intArrayOf(0, 0)
        addBtn.getLocationOnScreen(plusLoc)

        // Example: button at screen y 1500, height 120, guide origin 0 gives a center of 1560.
        // With guideHeight 120 the text top is 1500; with arrowSize 30 the arrow top is 1545 and
        // its left is plusLeft minus 30 minus arrowGap.
        val plusCenterY = plusLoc[1] + addBtn.height / 2 - guideLoc[1]
        val plusLeft = plusLoc[0] - guideLoc[0]
        val arrowSize = DensityUtil.dp2px(10, activity)
        val guideHeight = DensityUtil.sp2px(40, activity)
        val arrowGap = DensityUtil.dp2px(4, activity)
        val tvTopForCenter = plusCenterY - guideHeight / 2
        val arrowLeftMargin = plusLeft - arrowSize - arrowGap
        val arrowTopForCenter = plusCenterY - arrowSize / 2

        val cs = ConstraintSet().apply {
            clone(rlGuide)
            forceLeftToRight(rlGuide)
            applyArrowConstraints(this, tvContent.id, ivArrow.id)
            clear(tvContent.id, 3)
            clear(tvContent.id, 4)
            clear(tvContent.id, 1)
            clear(tvContent.id, 2)
            // The text's right edge is tied to the arrow's left edge, so a longer text grows
            // leftward away from the button.
            connect(tvContent.id, 2, ivArrow.id, 1)
            connect(tvContent.id, 3, 0, 3)
            setMargin(tvContent.id, 2, 0)
            constrainMaxWidth(tvContent.id, DensityUtil.dp2px(200, activity))
            constrainWidth(tvContent.id, ConstraintSet.WRAP_CONTENT)
            constrainHeight(tvContent.id, guideHeight)
            setMargin(tvContent.id, 3, tvTopForCenter.coerceAtLeast(0))
            connect(ivArrow.id, 3, 0, 3)
            connect(ivArrow.id, 1, 0, 1)
            clear(ivArrow.id, 2)
            setMargin(ivArrow.id, 1, arrowLeftMargin.coerceAtLeast(0))
            setMargin(ivArrow.id, 3, arrowTopForCenter.coerceAtLeast(0))
        }
        cs.applyTo(rlGuide)

        // Any touch down hides this guide and persists its dismissal, whatever was touched.
        rlGuide.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                GuideOverlayHelper.hide(v)
                guideShown = false
                markPlusGuideDismissed()
            }
            false
        }

        GuideOverlayHelper.show(rlGuide)
        guideShown = true
        Analytics.logEvent("da_show_plus_tutorial")
    }

    /**
     * True when any entry in the downloaded list has isPreToList false.
     */
    private fun hasUnlistedApps(context: Context): Boolean {
        return DownloadManager.getInstance(context).getMDownloadedAppList(-1).any { !it.isPreToList }
    }

    /**
     * The recommend guide is always persisted as dismissed here. The add-button guide is also
     * dismissed when the touch landed on a clone or add target; otherwise it is posted to appear
     * next.
     */
    private fun onGuideTouchResult(
        activity: Activity,
        hitClone: Boolean,
        hitAdd: Boolean,
        addBtn: View
    ) {
        guideShown = false
        markRecommendGuideDismissed()
        when {
            hitClone || hitAdd -> markPlusGuideDismissed()
            else -> addBtn.post { showPlusGuideDelayed(activity, addBtn) }
        }
    }

    private fun showPlusGuideDelayed(activity: Activity, addBtn: View) {
        if (isPlusGuideDismissed() || guideShown) return
        showPlusGuide(activity, addBtn)
    }

    /**
     * Checks recommendList.size consecutive positions from the type-1 start. Positions without a
     * bound view holder are skipped, so off-screen cards never count as hits.
     */
    private fun isTouchOnRecommendItems(
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        rawX: Float,
        rawY: Float
    ): Boolean {
        val start = appAdapter.getTypeStartPosition(1)
        val count = AppGridAdapter.recommendList.size
        for (i in 0 until count) {
            val pos = start + i
            val view = gridView.findViewHolderForAdapterPosition(pos)?.itemView ?: continue
            if (isPointInView(view, rawX, rawY)) return true
        }
        return false
    }

    private fun isTouchOnPlusItem(
        gridView: RecyclerView,
        appAdapter: AppGridAdapter,
        rawX: Float,
        rawY: Float
    ): Boolean {
        // A negative start position means the adapter has no item of this type.
        val pos = appAdapter.getTypeStartPosition(2)
        if (pos < 0) return false
        val view = gridView.findViewHolderForAdapterPosition(pos)?.itemView ?: return false
        return isPointInView(view, rawX, rawY)
    }

    /**
     * Views that are not shown never match; the bounds test is inclusive on all four edges.
     */
    private fun isPointInView(view: View, rawX: Float, rawY: Float): Boolean {
        if (!view.isShown) return false
        val loc = intArrayOf(0, 0)
        view.getLocationOnScreen(loc)
        return rawX >= loc[0] && rawX <= loc[0] + view.width &&
                rawY >= loc[1] && rawY <= loc[1] + view.height
    }

    /**
     * Persisted flag, so a dismissal survives restarts.
     */
    private fun isPlusGuideDismissed(): Boolean = DataStore.plusGuideDismissed().get()

    private fun isRecommendGuideDismissed(): Boolean = DataStore.recommendGuideDismissed().get()

    private fun dismissAllGuides(context: Context) {
        markRecommendGuideDismissed()
        markPlusGuideDismissed()
    }

    /**
     * Public entry for callers outside this object to permanently dismiss both guides.
     */
    @JvmStatic
    fun dismissGuides(context: Context) = dismissAllGuides(context)

    private fun markPlusGuideDismissed() {
        DataStore.plusGuideDismissed().set(true)
    }

    /**
     * Persists both guides as dismissed and also hides the overlay when an Activity is passed
     * while a guide is up; for any other context only the flags change.
     */
    @JvmStatic
    fun resetGuides(context: Context) {
        markRecommendGuideDismissed()
        markPlusGuideDismissed()
        if (guideShown && context is Activity) {
            val rlGuide = context.findViewById<ConstraintLayout?>(R.id.rl_guide)
            if (rlGuide != null) {
                GuideOverlayHelper.hide(rlGuide)
            }
            guideShown = false
        }
    }

    private fun markRecommendGuideDismissed() {
        DataStore.recommendGuideDismissed().set(true)
    }

    @JvmStatic
    fun isGuideShown(): Boolean = guideShown

    /**
     * Fixes the overlay's direction so its layout matches the left and top margins computed from
     * screen coordinates.
     */
    private fun forceLeftToRight(rlGuide: ConstraintLayout) {
        rlGuide.layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    /**
     * Removes every connection, on top, bottom, start, end, left and right (3, 4, 6, 7, 1, 2),
     * that the cloned layout may hold for either view. Both views are then pinned to the parent's
     * top-left, and each caller overrides this afterward.
     */
    private fun applyArrowConstraints(constraintSet: ConstraintSet, tvId: Int, ivId: Int) {
        constraintSet.clear(tvId, 3)
        constraintSet.clear(tvId, 4)
        constraintSet.clear(tvId, 6)
        constraintSet.clear(tvId, 7)
        constraintSet.clear(tvId, 1)
        constraintSet.clear(tvId, 2)
        constraintSet.clear(ivId, 3)
        constraintSet.clear(ivId, 4)
        constraintSet.clear(ivId, 6)
        constraintSet.clear(ivId, 7)
        constraintSet.clear(ivId, 1)
        constraintSet.clear(ivId, 2)
        constraintSet.connect(ivId, 1, 0, 1)
        constraintSet.connect(ivId, 3, 0, 3)
        constraintSet.connect(tvId, 1, 0, 1)
        constraintSet.connect(tvId, 3, 0, 3)
    }

    /**
     * Gives the text a fixed height of 40sp with horizontal padding, and turns off selection,
     * auto-linking and underlining so the spanned text renders as a plain label.
     */
    private fun styleGuideViews(tvContent: TextView, ivArrow: ImageView, arrowUp: Boolean) {
        val guideHeight = DensityUtil.sp2px(40, tvContent.context)
        val hPadding = DensityUtil.sp2px(12, tvContent.context)
        tvContent.minHeight = guideHeight
        tvContent.maxHeight = guideHeight
        tvContent.gravity = Gravity.CENTER
        tvContent.includeFontPadding = false
        tvContent.setPadding(hPadding, 0, hPadding, 0)
        tvContent.setTextIsSelectable(false)
        tvContent.autoLinkMask = 0
        tvContent.movementMethod = null
        tvContent.paint.isUnderlineText = false
        tvContent.paintFlags = tvContent.paintFlags and android.graphics.Paint.UNDERLINE_TEXT_FLAG.inv()

        // Layout params are reassigned after editing so the view picks up the new height and
        // width.
        tvContent.layoutParams?.let { lp ->
            lp.height = guideHeight
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            tvContent.layoutParams = lp
        }

        tvContent.setBackgroundResource(R.drawable.bg_round_home_op_guide_2a)
        tvContent.setTextColor(Color.parseColor("#FFFFFF"))
        ivArrow.setImageResource(R.drawable.shape_up_arrow_home_op_2a)
        // The arrow drawable points up as is; a clockwise rotation of 90 degrees turns it to point
        // right, toward the add button.
        ivArrow.rotation = if (arrowUp) 0f else 90f
        ivArrow.scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Bolds and colors the first occurrence of the highlight string. An empty highlight, or one
     * not found in the text, returns the unstyled string.
     */
    private fun buildPlusTutorialText(context: Context): CharSequence {
        val fullText = context.getString(R.string.home_op_plus_tutorial)
        val keyword = context.getString(R.string.home_op_plus_tutorial_highlight)
        if (keyword.isEmpty()) return fullText
        val start = fullText.indexOf(keyword)
        if (start < 0) return fullText
        val end = start + keyword.length
        val span = SpannableString(fullText)
        span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#2AE3FF")),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }

    /**
     * Formats the recommend tutorial with the app name, then highlights that name, quotes included
     * when the formatted text wraps it in double quotes.
     */
    private fun buildRecommendTutorialText(
        context: Context,
        appName: String,
        @Suppress("UNUSED_PARAMETER") host: TextView
    ): CharSequence {
        val fullText = context.getString(R.string.home_op_recommend_tutorial, appName)
        if (appName.isEmpty()) return fullText
        var start = fullText.indexOf("\"$appName\"")
        if (start < 0) start = fullText.indexOf(appName)
        if (start < 0) return fullText
        // Example: for name Foo in text Try "Foo" now, the quoted form matches at the opening
        // quote and the span covers 5 characters; without quotes it would cover only the 3
        // letters.
        val end = start + when {
            fullText.regionMatches(start, "\"$appName\"", 0, "\"$appName\"".length) ->
                "\"$appName\"".length

            else -> appName.length
        }
        val span = SpannableString(fullText)
        span.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(
            ForegroundColorSpan(Color.parseColor("#2AE3FF")),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return span
    }
}
