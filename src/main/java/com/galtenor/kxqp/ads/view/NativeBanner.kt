/*
 * Shows ad pages in a ViewPager inside a RelativeLayout, with an indicator row, title and
 * description text, and a bottom overlay. The inner adapter owns the list of AdEventInfo pages,
 * which always starts with a built-in share page, and keeps the indicator row's children in step
 * with that list. Public setInfos and addInfos stop auto-scrolling, change the list, notify the
 * adapter, refresh the text and players for the current page, then restart auto-scrolling. While
 * more than one page exists, a main-thread Handler moves to the next page every three seconds, and
 * dragging pauses this until the pager is idle.
 */
package com.galtenor.kxqp.ads.view

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galtenor.kxqp.ads.aggregate.R
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.GradeDialogManager
import com.galtenor.kxqp.util.ResourceUtils
import ext.GuideOverlayHelper
import vast.model.AdEventInfo
import analytics.Analytics
import java.util.concurrent.TimeUnit

class NativeBanner @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(mContext, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    private val bottomLayout: View
    private val indicatorLayout: LinearLayout
    private val viewPager: ViewPager

    private val titleView: TextView

    private val textView: TextView

    /**
     * Starts hidden and becomes visible once removeNonMembershipInfos runs.
     */
    val removeAdView: View

    private val adapter: BannerPagerAdapter

    /**
     * Keeps startAutoScroll from queuing a second message loop while one is already running.
     */
    private var autoScrolling = false

    /**
     * Each message 1 advances a page and requeues itself, so the loop runs until message 1 is
     * removed.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    advancePage()
                    sendEmptyMessageDelayed(1, getDelayMillis())
                }
            }
        }
    }

    init {
        val view = ResourceUtils.inflateLayout(mContext, R.layout.layout_native_banner)
        bottomLayout = view.findViewById(R.id.rl_bottom)
        viewPager = view.findViewById(R.id.viewpager_native_ad)
        indicatorLayout = view.findViewById(R.id.ll_indicator)
        indicatorLayout.visibility = GONE
        titleView = view.findViewById(R.id.title)
        titleView.visibility = GONE
        textView = view.findViewById(R.id.text)
        textView.visibility = GONE
        removeAdView = view.findViewById(R.id.tv_remove_ad)
        removeAdView.visibility = GONE
        addView(view)
        // The adapter must be created after indicatorLayout and removeAdView are assigned, because
        // its init adds the share page's indicator view.
        adapter = BannerPagerAdapter()
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = adapter
        // Safe to call here only because the adapter already holds the share page at index 0.
        updateInfoDisplay()
    }

    inner class BannerPagerAdapter : PagerAdapter() {

        /**
         * Each entry's getView() is a child of indicatorLayout; additions and removals update
         * both.
         */
        val infos: MutableList<AdEventInfo> = ArrayList()

        init {
            addInfo(createShareInfo(mContext)) // 默认分享
        }

        private fun addInfo(info: AdEventInfo) {
            infos.add(info)
            addInfoView(info)
        }

        /**
         * Null entries are skipped, and the whole rest of the list is dropped at the first point
         * where hasRoom() is false.
         */
        private fun addAllInfos(infoList: List<AdEventInfo?>) {
            infoList.forEach {
                if (!hasRoom()) {
                    return
                }
                if (it != null) {
                    addInfo(it)
                }
            }
        }

        /**
         * Only loaded entries count toward the limit; e.g. with a limit of 2 and two loaded
         * entries, nothing more is added.
         */
        private fun hasRoom(): Boolean {
            return infos.filter { it.isLoaded() }.size < getBannerCount(context)
        }

        /**
         * Removes every entry whose isLoaded() is true.
         */
        private fun removeHiddenInfos() {
            removeInfosWhere { isInfoShown(it) }
        }

        private fun isInfoShown(it: AdEventInfo) = it.isLoaded()

        /**
         * Removes matching entries and their indicator views; every visited entry with isPlaying()
         * true has its player released, whether it is removed or kept.
         */
        private fun removeInfosWhere(predicate: (AdEventInfo) -> Boolean) {
            val iterator = infos.iterator()
            while (iterator.hasNext()) {
                val it = iterator.next()
                if (predicate(it)) {
                    iterator.remove()
                    indicatorLayout.removeView(it.getView())
                }
                if (it.isPlaying()) {
                    it.getPlayer()?.release()
                }
            }
        }

        /**
         * Removes entries of type 1 or 7, then shows removeAdView.
         */
        private fun removeNonMembershipInfos() {
            removeInfosWhere { isRemovable(it) }
            removeAdView.visibility = VISIBLE
        }

        private fun isRemovable(it: AdEventInfo) = it.getType() == 1 || it.getType() == 7

        /**
         * Releases the player of the entry whose page view is being removed.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View?)
            infos.firstOrNull {
                it.getPageView() == obj
            }?.getPlayer()?.release()
        }

        override fun getCount(): Int {
            return infos.size
        }

        /**
         * Forces every page to be rebuilt after notifyDataSetChanged, since entries can be removed
         * or reordered.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val info = infos[position]
            container.addView(info.getPageView())
            return info.getPageView()
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        fun setInfos(infoList: List<AdEventInfo?>) {
            removeNonMembershipInfos()
            addAllInfos(infoList)
        }

        /**
         * Requires viewPager.currentItem to be a valid index into infos.
         */
        fun getCurrentInfo(): AdEventInfo {
            return infos[viewPager.currentItem]
        }

        /**
         * Unlike setInfos, also drops loaded entries before adding, so the new list replaces them.
         */
        fun replaceInfos(infoList: List<AdEventInfo?>) {
            removeNonMembershipInfos()
            removeHiddenInfos()
            addAllInfos(infoList)
        }
    }

    private fun addInfoView(info: AdEventInfo) {
        indicatorLayout.addView(info.getView())
    }

    /**
     * The row shows only with two or more pages, and only the current page's indicator is enabled.
     */
    private fun updateIndicator() {
        val infos: MutableList<AdEventInfo> = adapter.infos
        val visible = infos.size > 1
        indicatorLayout.visibility = if (visible) VISIBLE else GONE
        if (visible) {
            val info = adapter.getCurrentInfo()
            infos.forEach {
                it.getView().isEnabled = it === info
            }
        }
    }

    /**
     * The share string serves as both title and description of this page.
     */
    private fun createShareInfo(context: Context): AdEventInfo {
        val shareView = ResourceUtils.inflateLayout(context, R.layout.layout_banner_share)
        val string = ResourceUtils.getStringById(mContext, com.galtenor.kxqp.top.R.string.ic_share)
        val info = AdEventInfo.create(context, shareView, string, string)
        shareView.setOnClickListener {
            shareBanner()
        }
        return info
    }

    private fun shareBanner() {
        // Repeated quick taps are ignored.
        if (DialogUtil.isFastClick()) {
            return
        }
        shareApp(mContext)
        Analytics.logEvent("da_click_banner_share")
    }

    /**
     * Runs on every page change and list change; type 6 pages hide the overlay and play, all other
     * type 6 players are paused.
     */
    private fun updateInfoDisplay() {
        updateIndicator()
        val info = adapter.getCurrentInfo()
        val title = info.getTitle()
        if (TextUtils.isEmpty(title)) {
            titleView.visibility = GONE
        } else {
            titleView.visibility = VISIBLE
            titleView.text = title
        }

        val description = info.getDescription()
        if (TextUtils.isEmpty(description)) {
            textView.visibility = GONE
        } else {
            textView.visibility = VISIBLE
            textView.text = description
        }

        if (info.getType() == 6) {
            GuideOverlayHelper.hide(bottomLayout)
            val player = info.getPlayer()
            player?.play()
        } else {
            GuideOverlayHelper.show(bottomLayout)
        }

        // 暂停其他同类型广告的播放器
        adapter.infos.filter {
            it.getType() == 6 && it != info
        }.forEach {
            val player = it.getPlayer()
            player?.pause()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Do nothing
    }

    override fun onPageSelected(position: Int) {
        updateInfoDisplay()
    }

    /**
     * Dragging pauses auto-scroll and reaching idle resumes it; settling changes nothing.
     */
    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager.SCROLL_STATE_IDLE -> startAutoScroll()
            ViewPager.SCROLL_STATE_DRAGGING -> stopAutoScroll()
            ViewPager.SCROLL_STATE_SETTLING -> Unit
        }
    }

    /**
     * Wraps to the first page: with 3 pages and current 2, next is 3, equal to count, so it goes
     * to 0.
     */
    private fun advancePage() {
        val nextPosition = viewPager.currentItem + 1
        val positionToGo = if (nextPosition == adapter.count) 0 else nextPosition
        viewPager.setCurrentItem(positionToGo, true)
    }

    private fun startAutoScroll() {
        // With one page nothing is scheduled, leaving the share page static.
        if (!autoScrolling && adapter.count > 1) {
            handler.removeMessages(1)
            handler.sendEmptyMessageDelayed(1, AUTO_SCROLL_DELAY_MS)
            autoScrolling = true
        }
    }

    private fun stopAutoScroll() {
        if (autoScrolling) {
            handler.removeMessages(1)
            autoScrolling = false
        }
    }

    fun addInfo(info: AdEventInfo?) {
        if (info != null) {
            addInfos(listOf(info))
        }
    }

    /**
     * Keeps existing entries except types 1 and 7 and appends the new ones, where setInfos also
     * clears loaded entries.
     */
    fun addInfos(infoList: List<AdEventInfo?>?) {
        if (!infoList.isNullOrEmpty()) {
            stopAutoScroll()
            adapter.setInfos(infoList)
            adapter.notifyDataSetChanged()
            updateInfoDisplay()
            startAutoScroll()
        }
    }

    /**
     * A member hides the whole banner.
     */
    fun setMembershipVisible(membership: Boolean) {
        visibility = if (membership) GONE else VISIBLE
    }

    /**
     * Clears every pending handler message and releases the players that report isPlaying().
     */
    fun releaseAll() {
        handler.removeCallbacksAndMessages(null)
        adapter.infos.filter { it.isPlaying() }.forEach { it.getPlayer()?.release() }
    }

    fun pauseAll() {
        adapter.infos.filter { it.isPlaying() }.forEach { it.getPlayer()?.pause() }
    }

    /**
     * Plays only when the current page reports isPlaying().
     */
    fun playCurrent() {
        val playable = adapter.getCurrentInfo().takeIf { it.isPlaying() }
        playable?.getPlayer()?.play()
    }

    fun setInfo(info: AdEventInfo?) {
        if (info != null) {
            setInfos(listOf(info))
        }
    }

    fun setInfos(infoList: List<AdEventInfo?>?) {
        if (!infoList.isNullOrEmpty()) {
            stopAutoScroll()
            adapter.replaceInfos(infoList)
            adapter.notifyDataSetChanged()
            updateInfoDisplay()
            startAutoScroll()
        }
    }

    companion object {
        /**
         * 3 seconds, both before the first advance and between later advances.
         */
        private val AUTO_SCROLL_DELAY_MS = TimeUnit.SECONDS.toMillis(3L)

        fun getDelayMillis(): Long {
            return AUTO_SCROLL_DELAY_MS
        }

        fun getBannerCount(context: Context): Int {
            return queryAdCount(context)
        }

        fun queryAdCount(context: Context): Int {
            return AdManager.getMaxBannerCount(context)
        }

        /**
         * Sends a plain-text share chooser with text formatted from the package name; the grade
         * call runs only if startActivity does not throw, and any exception is ignored.
         */
        fun shareApp(context: Context) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                val shareText = ResourceUtils.getStringFormatted(context, com.galtenor.kxqp.top.R.string.share_content, context.packageName)
                intent.putExtra(Intent.EXTRA_TEXT, shareText)
                context.startActivity(Intent.createChooser(intent, ResourceUtils.getStringById(context, com.galtenor.kxqp.top.R.string.ic_share)))
                // a share counts toward the rating prompt (grade 3)
                GradeDialogManager.processGrade(context, 3)
            } catch (ignored: Exception) {
            }
        }
    }
}
