/*
 * Shows a home-screen grid of square tiles built from eight sections placed back to back in the
 * fixed typeOrder: VIP crown, private-space button, activity icons, native ads, cloned apps,
 * recommended apps, reward item and add button. getCountByType sizes each section from its list or
 * flag. getItemViewType, getTypeStartPosition and getItem turn an adapter position into a section
 * and an index inside it. The bind methods attach clicks that launch clones, add recommended apps,
 * open links or open pay screens. Adding runs on a background thread and reports back through
 * handler message 1. Edit-mode changes seen on DataStore.editMode redraw the grid until unregister
 * is called.
 */
package com.brabezo.home.grid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import vast.model.NativeAdInfo
import analytics.Analytics
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.ActivityInfoM
import com.galtenor.kxqp.model.RewardPlace
import com.galtenor.kxqp.platforms.AddGameActivity
import com.galtenor.kxqp.platforms.AddPriGameActivity
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.NewPayActivity
import com.galtenor.kxqp.ui.PriActivity
import com.galtenor.kxqp.ui.MaRewardActivity
import com.galtenor.kxqp.ui.WebViewActivity
import com.galtenor.kxqp.util.AbiUtil
import com.galtenor.kxqp.util.ActionLogUtil
import com.galtenor.kxqp.util.ActivityIconUtil
import com.galtenor.kxqp.util.ApkParser
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.AppLauncher
import com.galtenor.kxqp.util.AppStartTipHelper
import com.galtenor.kxqp.util.AppSupportManager
import com.galtenor.kxqp.util.AppTokenStore
import com.galtenor.kxqp.util.BlockHandler
import com.galtenor.kxqp.util.CloneLaunchChecker
import com.galtenor.kxqp.util.ClonedAppUtils
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.DisplayUtil
import com.galtenor.kxqp.util.EditStateToast
import com.galtenor.kxqp.util.EventReporter
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.FirstLaunchStats
import com.galtenor.kxqp.util.GuideUtil
import com.galtenor.kxqp.util.HandGuide
import com.galtenor.kxqp.util.IconDragHelper
import com.galtenor.kxqp.util.IconLoader
import com.galtenor.kxqp.util.ImageLoader
import com.galtenor.kxqp.util.JsonBuilder
import com.galtenor.kxqp.util.NetworkHelper
import com.galtenor.kxqp.util.ObbUtil
import com.galtenor.kxqp.util.OpTutorialGuide
import com.galtenor.kxqp.util.PackageUsageTracker
import com.galtenor.kxqp.util.PayDialogUtil
import com.galtenor.kxqp.util.PrivateAppUpdater
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.RewardHelper
import com.galtenor.kxqp.util.RewardUtil
import com.galtenor.kxqp.util.OfferType as ShortcutUrlBuilder
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.VipUtils
import app.analytics.AppEditState
import app.analytics.AppLauncher as AppInstaller
import app.analytics.GameShortcutManager
import app.analytics.VersionManager
import device.DeviceIdUtils
import ui.DensityUtil
import app.manage.AppEntry
import app.manage.AppInfo
import app.manage.AppListCallback
import app.manage.AppStoreHelper
import app.manage.ToastUtil
import app.shortcut.AppIconPopup
import app.startconfig.UserAppReporter
import event.EventBuilder
import common.CoroutineLauncher
import common.ListUtil
import common.ValueUtils
import utils.startWithAnim

/**
 * Grid adapter showing cloned apps, recommended apps, activity icons and the entry buttons.
 */
class AppGridAdapter(val context: Context) : RecyclerView.Adapter<AppGridAdapter.BaseHolder>(), AppListCallback {

    /**
     * Switches tile backgrounds, text colours, the delete icon and the launch path to the
     * private-space variants. Holders read it in their init blocks, so a holder created before
     * this flag changes keeps its old look.
     */
    @JvmField
    var privateMode = false

    /**
     * 是否显示私密空间入口按钮
     */
    @JvmField
    var showPrivacyButton = false

    /**
     * When true the add-button section holds one tile. Changing it does not notify the adapter, so
     * the grid only changes on the next refresh.
     */
    private var showAddButton = false
    /**
     * Sizes the reward section as 0 or 1 tile. It is changed only through setRewardItemShown.
     */
    private var showRewardItem = false
    /**
     * Item view of the last cloned-app tile bound while IconDragHelper is enabled.
     * endPendingAnimation uses it and then clears it.
     */
    private var pendingView: View? = null
    /**
     * App bound to pendingView. It is set together with pendingView in bindUseItem, and
     * endPendingAnimation relies on that pairing.
     */
    private var pendingApp: AppInfo? = null
    /**
     * Wake lock held while a recommended app is being installed. It is released when the install
     * ends or fails, and a leftover one is released before a new one is taken.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // 监听器已移除的标志
    private var unregistered = false

    /**
     * Backing list for the cloned-app section (type 0). onAppsLoaded replaces its contents,
     * moveItem reorders it and the launch check can remove from it.
     */
    private val appList: MutableList<AppInfo> = mutableListOf()
    /**
     * Hides the recommend section without clearing the shared recommendList.
     */
    private var showRecommendList = true
    /**
     * Height of the add-button tile in pixels. -1 means it has not been measured yet, so
     * bindAddButton measures it only on its first bind.
     */
    private var addHeight = -1
    /**
     * Set to false on the first VIP click so later rebinds no longer restart the crown animation.
     */
    private var vipAnimating = true
    /**
     * Read once at construction. A user who becomes VIP later keeps the tile until
     * setVipItemShown(false) is called.
     */
    private var showVipItem: Boolean = !VipUtils.isVip(context)

    /**
     * The long-press menu is created only on the first long press of a cloned-app tile.
     */
    private val helperLazy: Lazy<AppIconPopup> = lazy { AppIconPopup() }
    /**
     * Handles two message codes. 1 is sent by addAppInternal when an install finishes, and 3
     * retries an add after AppBaseHelper was not ready.
     */
    private val handlerLazy: Lazy<BlockHandler> = lazy {
        BlockHandler { msg ->
            when (msg.what) {
                // 添加动画结束回调
                1 -> {
                    // The bundle is filled by addAppInternal: arg1 is 1 on success and 2 on
                    // failure, and pkg names the package. A message without data counts as a
                    // failure with an empty package.
                    val data = msg.data
                    val isSuccess = data != null && data.getInt("arg1") == 1
                    val pkg = data?.getString("pkg", "") ?: ""
                    if (isSuccess) {
                        // The update broadcast goes out only on success, while the drag helper and
                        // auto-start below run for either result.
                        FilePathUtil.sendUpdateBroadcast(context, 0)
                    }
                    IconDragHelper.onAnimationResult(isSuccess)
                    AppLauncher.autoStartAppIfEnabled(context, 0, pkg, "recommend_auto")
                }
                // 依赖未就绪时延迟重试添加
                3 -> {
                    // obj holds the package name that addAppInternal stored when it scheduled the
                    // retry.
                    val pkg = msg.obj as? String ?: ""
                    if (pkg.isNotEmpty()) {
                        // needCheckLib is false here, so the retry goes straight to the install
                        // instead of checking readiness and rescheduling again.
                        addAppInternal(context, pkg, ApkParser.getApkPath(context, pkg), false)
                    }
                }
            }
        }
    }

    /**
     * Backing list for the activity-icon section (type 5). The bind code reads its name, images,
     * sign type and click target.
     */
    private val activityList: MutableList<ActivityInfoM> = mutableListOf()
    /**
     * Backing list for the native-ad section (type 7). Each entry's source must be a View, which
     * bindSpaceItem moves into a tile.
     */
    private val nativeIconList: MutableList<NativeAdInfo> = mutableListOf()

    // 持有观察者引用，unregister() 中用它移除
    private val refreshListener: (Boolean) -> Unit = {
        onRefresh()
    }

    /**
     * Side of every square tile in pixels: screen width divided by the column count, with integer
     * division. For example, 1080 px and 4 columns give 270, and 1080 px and 7 columns give 154.
     */
    private val itemSize: Int

    /**
     * Registers the edit-mode observer as soon as the adapter exists. The owner must call
     * unregister, or the observer keeps this adapter reachable and keeps refreshing it.
     */
    init {
        DataStore.editMode.observe(refreshListener)
        itemSize = DeviceIdUtils.getDisplayMetrics(context).widthPixels / DisplayUtil.columnCount()
    }

    // Base holder
    open inner class BaseHolder(view: View) : RecyclerView.ViewHolder(view)

    // Base item holder with root layout
    open inner class BaseItemHolder(view: View) : BaseHolder(view) {
        /**
         * Forcing LinearLayout params of itemSize on the root layout keeps activity, reward, add
         * and VIP tiles the same square size as the app tiles.
         */
        private val rootLayout: RelativeLayout = view.findViewById(R.id.root_relative)
        private val iconView: ImageView = view.findViewById(R.id.item_app_icon)
        private val nameView: TextView = view.findViewById(R.id.item_app_name)
        private val hintPoint: ImageView = view.findViewById(R.id.hint_point)

        /**
         * Runs when the holder is created, so a later change to privateMode does not restyle an
         * existing holder's background.
         */
        init {
            rootLayout.layoutParams = LinearLayout.LayoutParams(itemSize, itemSize)
            applyItemBackground(view)
        }

        fun getHintPoint(): ImageView = hintPoint
        fun getIconView(): ImageView = iconView
        fun getNameView(): TextView = nameView
    }

    // App shortcut holder
    open inner class IconHolder(view: View) : BaseHolder(view) {
        /**
         * Shared views for app-style tiles: cloned apps, recommended apps and the private-space
         * button all inflate item_use_icon.
         */
        private val rootLayout: RelativeLayout = view.findViewById(R.id.root_relative)
        private val iconView: ImageView = view.findViewById(R.id.item_app_icon)
        private val frontView: ImageView = view.findViewById(R.id.item_front)
        private val nameText: TextView = view.findViewById(R.id.item_app_name)
        private val hintDot: ImageView = view.findViewById(R.id.hint_point)
        private val deleteButton: ImageView = view.findViewById(R.id.delete_item)
        private val editButton: ImageView = view.findViewById(R.id.edit_item)
        private val signIcon: ImageView = view.findViewById(R.id.iv_sign)

        /**
         * Sizes the root to itemSize and applies the private or normal background once, at
         * creation.
         */
        init {
            rootLayout.layoutParams = LinearLayout.LayoutParams(itemSize, itemSize)
            applyItemBackground(view)
        }

        fun getDeleteButton(): ImageView = deleteButton
        fun getEditButton(): ImageView = editButton
        fun getHintDot(): ImageView = hintDot
        fun getIcon(): ImageView = iconView
        fun getNameText(): TextView = nameText
        fun getFrontView(): ImageView = frontView
        fun getRootLayout(): RelativeLayout = rootLayout
        fun getSignIcon(): ImageView = signIcon
    }

    // Use item holder
    inner class UseHolder(view: View) : IconHolder(view) {
        /**
         * Copied from AppInfo.isPreToList in onBindViewHolder before each bind. In that state a
         * tap sends the app to the list instead of launching it.
         */
        @JvmField
        var multiSelect = false
        /**
         * Overlay shown when AppSupportManager.isSupportedPackage returns true for the bound
         * package.
         */
        private val maskLayout: RelativeLayout = view.findViewById(R.id.rl_item_mask)

        /**
         * In private mode the front overlay image and the app text colour are left as the layout
         * defines them.
         */
        init {
            if (!privateMode) {
                getFrontView().setImageResource(R.drawable.icon_front)
            }
            if (!privateMode) {
                getNameText().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            }
            // endPendingAnimation reads the item view's tag back as a UseHolder, so the tag must
            // stay this holder.
            view.tag = this
        }

        fun getMaskLayout(): RelativeLayout = maskLayout
    }

    // Recommend item holder
    inner class RecommendHolder(view: View) : IconHolder(view) {
        /**
         * The hint dot on a recommended tile always shows the "new" marker.
         */
        init {
            getNameText().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            getHintDot().setImageResource(R.drawable.point_new)
            getHintDot().visibility = View.VISIBLE
            view.tag = this
        }
    }

    // Reward item holder
    inner class RewardHolder(view: View) : BaseItemHolder(view) {
        /**
         * The icon and title come from RewardUtil in bindRewardItem. This init only sets the text
         * colour and the tag.
         */
        init {
            getNameView().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            view.tag = this
        }
    }

    // Private space holder
    inner class PrivacyHolder(view: View) : IconHolder(view) {
        /**
         * The private-space tile has fixed content, so bindPrivacyButton only attaches the click
         * handler.
         */
        init {
            getIcon().setImageResource(R.drawable.icn_sz)
            getNameText().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            getNameText().setText(R.string.priv_sz)
            getSignIcon().setBackgroundResource(R.drawable.corner_pre)
            view.tag = this
        }
    }

    // Add button holder
    inner class AddHolder(view: View) : BaseItemHolder(view) {
        /**
         * The add tile's icon is set as a background, not as the image.
         */
        init {
            getIconView().setBackgroundResource(R.drawable.icn_add)
            getNameView().setText(R.string.add)
            if (!privateMode) {
                getNameView().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            }
            view.tag = this
        }
    }

    // VIP holder
    inner class VipHolder(view: View) : BaseItemHolder(view) {
        /**
         * Loads the animated crown drawable that bindVipItem starts, and widens the icon to 55 dp.
         */
        init {
            getIconView().setImageResource(R.drawable.anim_icon_crown_gift)
            getIconView().layoutParams.width = DensityUtil.dp2px(context, 55f)
            getNameView().setText(R.string.get_vip)
            getNameView().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            view.tag = this
        }
    }

    // Activity holder
    inner class ActivityHolder(view: View) : BaseItemHolder(view) {
        /**
         * Holds a second icon view for animated GIFs. bindActivityItem shows either it or the
         * static icon, never both.
         */
        private val signIcon: ImageView = view.findViewById(R.id.iv_sign)
        private val gifIcon: ImageView = view.findViewById(R.id.item_app_icon_gif)

        init {
            getNameView().setTextColor(ResourceUtils.getColorValue(context, R.color.text_color_app))
            view.tag = this
        }

        fun getSignIcon(): ImageView = signIcon
        fun getGifIcon(): ImageView = gifIcon
    }

    // Space holder for native ads
    inner class SpaceHolder(view: View) : BaseHolder(view) {
        /**
         * Starts as an empty RelativeLayout. bindSpaceItem fills it with the ad's own view at bind
         * time.
         */
        init {
            view.layoutParams = RelativeLayout.LayoutParams(itemSize, itemSize)
        }
    }

    // DATA SETTERS & PUBLIC API =======================================
    fun setActivityList(list: List<ActivityInfoM>) {
        // The identity check matters because passing the adapter's own list back in would clear it
        // before addAll and leave it empty. No notify is sent; callers refresh afterwards.
        if (list !== activityList) {
            activityList.clear()
            activityList.addAll(list)
        }
    }

    /**
     * Returns the live list, so edits through it change what the next bind shows.
     */
    fun getActivityList(): MutableList<ActivityInfoM> = activityList

    /**
     * Same identity guard as setActivityList. Without it, passing getNativeIconList() back would
     * empty the ad section.
     */
    fun setNativeIconList(list: List<NativeAdInfo>) {
        if (list !== nativeIconList) {
            nativeIconList.clear()
            nativeIconList.addAll(list)
        }
    }

    fun getNativeIconList(): MutableList<NativeAdInfo> = nativeIconList

    /**
     * Returns the live list that drag moves, deletes and launch checks change in place.
     */
    fun getAppList(): MutableList<AppInfo> = appList

    fun setShowAddButton(show: Boolean) { showAddButton = show }

    fun setShowRecommendList(show: Boolean) { showRecommendList = show }

    /**
     * The flag is only written here, and removing the observer stops edit-mode changes from
     * refreshing this adapter. Call it when the owning screen is torn down.
     */
    fun unregister() {
        unregistered = true
        DataStore.editMode.removeObserver(refreshListener)
    }

    /**
     * Turning this on makes bindUseItem record the last app tile for endPendingAnimation.
     */
    fun enableDragAnim() {
        IconDragHelper.setEnabled(true)
    }

    // DRAG & DROP SUPPORT =============================================

    /**
     * 降低拖拽中 item 的 alpha
     */
    fun dimItemAt(position: Int) {
        // Converts an adapter position to an index in appList by subtracting the start of the app
        // section. For example, with 1 VIP, 0 private, 3 activity and 2 ad tiles the apps start at
        // 6, so position 8 is index 2. Positions outside the list are ignored.
        val index = position - getTypeStartPosition(0)
        if (index >= 0 && index < appList.size) {
            // scale is applied as the tile's alpha in bindUseItem, so 0.3 shows only after the
            // tile is rebound.
            appList[index].scale = 0.3f
        }
    }

    /**
     * These drag callbacks are empty. Dimming and reordering are handled by dimItemAt, moveItem
     * and resetItemAlpha.
     */
    fun onDragStarted() { }

    fun onDragEnded() { }

    fun onDragReset() { }

    /**
     * Both positions are shifted by the app section's start, so callers must pass positions inside
     * that section. Only the list changes; no item-move notification is sent here.
     */
    fun moveItem(fromPos: Int, toPos: Int) {
        val startInList = getTypeStartPosition(0)
        val fromIndex = fromPos - startInList
        val toIndex = toPos - startInList
        ListUtil.move(appList, fromIndex, toIndex)
    }

    fun onDragCleared() { }

    /**
     * 重置所有 item 的 alpha
     */
    fun resetItemAlpha() {
        // Restores every app tile to full opacity on the next bind, undoing dimItemAt.
        appList.forEach { it.scale = 1f }
    }

    // OVERRIDE METHODS - AppListCallback ========================
    override fun onAppsLoaded(appInfoList: List<AppInfo>) {
        // The identity guard keeps a call with the adapter's own list from wiping it. The caller
        // refreshes the grid afterwards.
        if (appInfoList !== appList) {
            appList.clear()
            appList.addAll(appInfoList)
        }
    }

    /**
     * Redraws the whole grid because any section may have changed size. The notify runs inside
     * CoroutineLauncher.launchMain, so callers on any thread go through it.
     */
    override fun onRefresh() {
        CoroutineLauncher.launchMain {
            notifyDataSetChanged()
        }
    }

    /**
     * Opens the delete dialog with the live appList, so a deletion there edits this adapter's data
     * directly.
     */
    override fun onAppSelected(appInfo: AppInfo) {
        ClonedAppUtils.showDeleteDialog(context, this, getAppList(), appInfo)
    }

    // ADAPTER OVERRIDE METHODS =======================================
    override fun getItemCount(): Int {
        // Total of all section sizes in typeOrder. Hidden flag sections and empty lists add 0.
        var count = 0
        typeOrder.forEach { count += getCountByType(it) }
        return count
    }

    /**
     * The id equals the position, so an item's id changes whenever items before it are added or
     * removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Walks the sections in typeOrder, adding up their sizes until the position falls below the
     * running total. For example, with counts VIP 1, private 0, activity 2 and apps 5, position 0
     * is type 6, 1–2 are type 5 and 3–7 are type 0. Positions at or past the total throw.
     */
    override fun getItemViewType(position: Int): Int {
        var count = 0
        for (type in typeOrder) {
            count += getCountByType(type)
            if (position < count) return type
        }
        throw IllegalStateException("UnKnow type: $position")
    }

    /**
     * Types 0–3 share the app-icon layout, 4–6 share the activity-icon layout, and 7 is an empty
     * container for an ad view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val view = when (viewType) {
            0, 1, 2, 3 -> {
                LayoutInflater.from(context).inflate(R.layout.item_use_icon, parent, false)
            }
            4, 5, 6 -> {
                LayoutInflater.from(context).inflate(R.layout.item_activity_icon, parent, false)
            }
            7 -> RelativeLayout(context)
            else -> throw IllegalStateException("UnKnow type: $viewType")
        }

        // The RecyclerView params override the inflated root's params, keeping every tile itemSize
        // square.
        view.layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)

        return when (viewType) {
            0 -> UseHolder(view)
            1 -> RecommendHolder(view)
            2 -> AddHolder(view)
            3 -> PrivacyHolder(view)
            4 -> RewardHolder(view)
            5 -> ActivityHolder(view)
            6 -> VipHolder(view)
            7 -> SpaceHolder(view)
            else -> throw IllegalStateException("UnKnow type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        when (holder) {
            is RecommendHolder -> bindRecommendItem(holder, position, holder.itemView)
            is UseHolder -> {
                // multiSelect must be set before bindUseItem, because both the background choice
                // and the click handler read it.
                val appInfo = getItem(position) as AppInfo
                holder.multiSelect = appInfo.isPreToList
                bindUseItem(holder, position, holder.itemView)
            }
            is RewardHolder -> bindRewardItem(holder)
            is AddHolder -> bindAddButton(holder.itemView)
            is PrivacyHolder -> bindPrivacyButton(holder.itemView)
            is ActivityHolder -> bindActivityItem(holder, position, holder.itemView)
            is VipHolder -> bindVipItem(holder, position, holder.itemView)
            is SpaceHolder -> bindSpaceItem(holder, position)
        }
    }

    /**
     * Reward place 1 supplies the icon URL and title. When it is null the tile keeps its layout
     * defaults, but the click still works.
     */
    private fun bindRewardItem(holder: RewardHolder) {
        val rewardPlace = RewardUtil.getRewardPlace(context, 1)
        rewardPlace?.let {
            ImageLoader.load(
                context,
                it.iconUrl ?: "",
                R.drawable.icon_award_vip,
                holder.getIconView()
            )
            if (!TextUtils.isEmpty(it.title)) {
                holder.getNameView().text = it.title
            }
        }
        // Clicks are always attached, even when no reward place is configured.
        holder.itemView.setOnClickListener { onRewardClick(rewardPlace) }
    }

    /**
     * The click is tracked only when a place exists. With no network a toast is shown and nothing
     * opens. A fast repeat click is dropped before the reward screen opens and the reward is
     * marked shown.
     */
    private fun onRewardClick(rewardPlace: RewardPlace?) {
        if (rewardPlace != null) {
            Analytics.track("da_click_rewarded_icon")
        }
        if (!NetworkHelper.isNetworkConnected()) {
            ToastUtil.showToastById(context, R.string.network_error)
            return
        }
        if (DialogUtil.isFastClick()) return
        startWithAnim(context, Intent(context, MaRewardActivity::class.java), R.anim.slide_left_in, R.anim.slide_left_out)
        RewardHelper.markRewardShown(context)
    }

    /**
     * Creates the popup on first use through helperLazy.
     */
    private fun getMenuHelper(): AppIconPopup = helperLazy.value

    /**
     * Starts the crown animation on bind only while vipAnimating is true and the animation is not
     * already running. Rebinding a running tile does not restart it.
     */
    private fun bindVipItem(holder: VipHolder, position: Int, itemView: View) {
        val drawable = holder.getIconView().drawable
        val animationDrawable = if (drawable is AnimationDrawable) drawable else null
        if (vipAnimating && animationDrawable != null && !animationDrawable.isRunning) {
            animationDrawable.start()
        }
        holder.itemView.setOnClickListener {
            // Setting isOneShot on a running animation lets the current cycle finish and then
            // stop, instead of cutting it off.
            vipAnimating = false
            animationDrawable?.let { ad ->
                if (ad.isRunning) {
                    ad.isOneShot = true  // 停止循环，播放完当前一轮
                }
            }
            EventReporter.report(context, "click_icon_vip_crown")
            // Casts the adapter's context to Activity, so the VIP tile can only be clicked when
            // the adapter was built with an Activity.
            PayDialogUtil.showPayDialogOfType(context as Activity, 17)
            Analytics.track("da_click_main_page_vip_gif")
        }
    }

    /**
     * The ad's own View is taken from NativeAdInfo.source and placed inside the holder's
     * container. The ad view must contain a root_relative child.
     */
    private fun bindSpaceItem(holder: SpaceHolder, position: Int) {
        val item = getItem(position)
        val nativeInfo = item as NativeAdInfo
        val view = nativeInfo.source as View
        applyItemBackground(view)

        val containerView: View = view.findViewById(R.id.root_relative)
        val nameView: View? = view.findViewById(R.id.tv_title)

        val lp = containerView.layoutParams
        lp.width = itemSize
        lp.height = itemSize
        containerView.layoutParams = lp

        // A View can have only one parent, so it is detached from any earlier tile before being
        // added here. Otherwise addView would throw.
        if (view.parent != null) {
            (view.parent as ViewGroup).removeView(view)
        }

        // Any ad view a recycled holder still holds is removed, so each holder shows exactly one
        // ad.
        val rootView = holder.itemView
        if (rootView is ViewGroup) {
            rootView.removeAllViews()
            rootView.addView(view, RelativeLayout.LayoutParams(-1, -1))
        }

        // A tap anywhere on the ad tile is forwarded to the title view's click, if the ad view has
        // one.
        view.setOnClickListener { nameView?.performClick() }
    }

    // TYPE CALCULATION & HELPER METHODS ================================
    private fun getTypeCount(typeList: List<*>?): Int = typeList?.size ?: 0

    /**
     * Returns how many items come before the given section, whether or not that section is empty.
     * A type missing from typeOrder throws.
     */
    fun getTypeStartPosition(type: Int): Int {
        var count = 0
        for (listType in typeOrder) {
            if (type == listType) return count
            count += getCountByType(listType)
        }
        throw IllegalStateException("Unexpected type: $type")
    }

    /**
     * Returns 0 or 1 for single-tile sections based on their flags, and the list size for list
     * sections. The recommend section also honours showRecommendList.
     */
    private fun getCountByType(type: Int): Int {
        return when (type) {
            0 -> getTypeCount(appList)  // app
            1 -> if (showRecommendList) getTypeCount(recommendList) else 0  // recommend
            2 -> if (showAddButton) 1 else 0  // add button
            3 -> if (showPrivacyButton) 1 else 0  // private space
            4 -> if (showRewardItem) 1 else 0  // reward
            5 -> getTypeCount(activityList)  // activity
            6 -> if (showVipItem) 1 else 0  // vip
            7 -> getTypeCount(nativeIconList)  // native ad
            else -> throw IllegalStateException("Unexpected type: $type")
        }
    }

    /**
     * Returns null for the single-tile sections (types 2, 3, 4, 6), which have no backing element.
     */
    private fun getItem(position: Int): Any? {
        val type = getItemViewType(position)
        return when (type) {
            0 -> appList[position - getTypeStartPosition(type)]
            1 -> recommendList[position - getTypeStartPosition(type)]
            5 -> activityList[position - getTypeStartPosition(type)]
            7 -> nativeIconList[position - getTypeStartPosition(type)]
            else -> null
        }
    }

    /**
     * Entry point for a user-driven add. It asks addAppInternal to check AppBaseHelper readiness
     * first.
     */
    private fun addApp(context: Context, pkg: String, apkPath: String) {
        addAppInternal(context, pkg, apkPath, true)
    }

    /**
     * Installs a recommended package on a background thread while holding a wake lock, then posts
     * message 1 with the result. If the base is not ready it reschedules itself through message 3
     * instead.
     */
    @SuppressLint("InvalidWakeLockTag")
    private fun addAppInternal(context: Context, pkg: String, apkPath: String, needCheckLib: Boolean) {
        var needCheckLib = needCheckLib

        // needCheckLib stays true only when a check was asked for and AppBaseHelper is not ready
        // yet.
        if (needCheckLib) {
            needCheckLib = !AppBaseHelper.isReady()
        }
        if (needCheckLib) {
            // Clears any pending retry before scheduling a new one, so only the latest package is
            // retried 2500 ms later.
            getMainHandler().removeMessages(3)
            val secMsg = getMainHandler().obtainMessage(3)
            secMsg.obj = pkg
            getMainHandler().sendMessageDelayed(secMsg, 2500)
            return
        }
        // adding lives in the companion, so only one add runs at a time across all adapters. A
        // request made while one is running is dropped, not queued.
        if (adding) return
        adding = true
        val versionManager = VersionManager.getInstance()
        versionManager.init(context)
        // Start time used later to hold the result message until about a second has passed.
        val time = System.currentTimeMillis()
        ThreadUtil.runOnBackground {
            var ret = false
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Releases a lock left by an earlier add before taking a new one, so at most one
                // is held through this field.
                wakeLock?.let { previous ->
                    ValueUtils.run { previous.release() }
                    wakeLock = null
                }
                val lock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE or PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AppShortcutGridAdapter")
                ValueUtils.run { lock.acquire() }
                wakeLock = lock
                // These calls record statistics and token context before the install begins.
                FirstLaunchStats.recordAddStartTime(context)
                ActionLogUtil.setTokenType(2)
                ActionLogUtil.setPackageName(pkg)
                PackageUsageTracker.onPackageStop(pkg)
                val params = HashMap<String, Any>()
                params["package_name"] = pkg
                params["add_space"] = 0
                params["add_type"] = 4
                EventReporter.reportEvent(this.context, "add_app", params)
                Analytics.trackLazy("da_add_cloned_app") {
                    mapOf(
                        "refer" to "recommend",
                        "is_first" to if (FirstLaunchStats.isFirstAdd(this.context)) "yes" else "no",
                        "package_name" to pkg,
                        "clone_name" to ApkParser.getCloneName(this.context, pkg),
                        "cloned_vercode" to ApkParser.getVersionCode(this.context, pkg),
                        "cloned_vername" to ApkParser.getVersionName(this.context, pkg),
                        "cloned_binary" to if (AbiUtil.isArm64App(this.context, pkg)) "64" else "32"
                    )
                }
                // Tells the installer whether the APK path is in the cache directory.
                val obb = ObbUtil.isInCacheDir(this.context, apkPath)
                // ret is the install result. It decides whether shortcuts are added, whether
                // pre-start runs and the arg1 sent to the handler.
                ret = AppInstaller.getInstance().install(this.context, 0, pkg, apkPath, obb, true, true, true)
                // Drops the package from the app list of kind 1 when present, before its new entry
                // is built.
                if (versionManager.isInAppList(pkg, 1, 0)) {
                    versionManager.removeFromAppList(pkg, false)
                }
                // The entry is built even when the install failed, but its path is only used for
                // pre-start on success.
                val f = versionManager.buildAppInfo(pkg, 0, false, apkPath)
                if (ret) {
                    GameShortcutManager.getInstance().addSocialShortcuts(context, 0, pkg)
                    if (GameShortcutManager.getInstance().isSupported(pkg, context)) {
                        GameShortcutManager.getInstance().addGoogleGames(context)
                    }
                    if (VersionManager.shouldPreStart(context, pkg)) {
                        AppInstaller.getInstance().preStart(context, f.path, pkg, 0)
                    }
                }
                // Removes a pending result message before posting this one, so an older message 1
                // still waiting does not arrive as well.
                getMainHandler().removeMessages(1)
                val msg = getMainHandler().obtainMessage(1)
                val b = Bundle()
                b.putInt("arg1", if (ret) 1 else 2)
                b.putString("pkg", pkg)
                msg.data = b

                // Elapsed install time. Over 1000 ms the result is sent at once; otherwise it
                // waits a further full 1000 ms. For example, 400 ms elapsed means delivery about
                // 1400 ms after the start.
                val delayTime = System.currentTimeMillis() - time
                getMainHandler().sendMessageDelayed(msg, if (delayTime > 1000) 0L else 1000L)
                ValueUtils.run { lock.release() }
                wakeLock = null
            } catch (e: Exception) {
                e.printStackTrace()
                wakeLock?.let { previous ->
                    ValueUtils.run { previous.release() }
                    wakeLock = null
                }
                getMainHandler().removeMessages(1)
                val msg = getMainHandler().obtainMessage(1)
                val b = Bundle()
                b.putInt("arg1", if (ret) 1 else 2)
                b.putString("pkg", pkg)
                msg.data = b
                val d = System.currentTimeMillis() - time
                getMainHandler().sendMessageDelayed(msg, if (d > 1000) 0L else 1000L)
            }
            // Reset after both the success and the exception path, allowing the next add.
            adding = false
        }
    }

    /**
     * Returns true only when the value changed, so the caller can decide whether to refresh. No
     * notify is sent here.
     */
    fun setRewardItemShown(show: Boolean): Boolean {
        if (showRewardItem != show) {
            showRewardItem = show
            return true
        }
        return false
    }

    /**
     * Same change-detecting setter as setRewardItemShown, for the VIP section.
     */
    fun setVipItemShown(show: Boolean): Boolean {
        if (showVipItem != show) {
            showVipItem = show
            return true
        }
        return false
    }

    fun isRewardItemShown(): Boolean = showRewardItem

    /**
     * Same as itemCount, the sum of all section sizes.
     */
    fun getCount(): Int = itemCount

    /**
     * 结束最后一个应用图标上未完成的添加动画
     */
    fun endPendingAnimation() {
        // Runs only when drag animation is on and bindUseItem recorded a last tile. It relies on
        // pendingApp having been set together with pendingView.
        if (IconDragHelper.isEnabled()) {
            val view = pendingView
            if (view != null) {
                // Any pending message 2 is removed before the animation starts.
                getMainHandler().removeMessages(2)
                val holder = view.tag as UseHolder
                IconDragHelper.startAddAnimation(context, view, holder.getHintDot(), holder.getNameText(), holder.getFrontView(), pendingApp!!)
                pendingView = null
            }
        }
    }

    /**
     * Chooses the private or normal tile background from privateMode at call time.
     */
    private fun applyItemBackground(p: View) {
        p.setBackgroundResource(if (privateMode) R.drawable.dr_leftmenu_item_private else R.drawable.dr_leftmenu_item)
    }

    /**
     * Binds a recommended app from the shared recommendList. In edit mode the tile shakes and
     * shows a delete badge, and a tap removes it from the list instead of adding it.
     */
    private fun bindRecommendItem(holder: RecommendHolder, position: Int, itemView: View) {
        val appInfo = getItem(position) as AppEntry
        IconLoader.loadAppInfoIcon(context, appInfo, holder.getIcon())
        holder.getNameText().text = appInfo.appName
        holder.getIcon().visibility = View.VISIBLE
        holder.getNameText().visibility = View.VISIBLE
        holder.getHintDot().visibility = View.VISIBLE

        // editMode is read with !!, so DataStore must hold a non-null value before any bind.
        if (DataStore.editMode.value!!) {
            holder.getDeleteButton().setImageResource(R.drawable.icon_dele)
            holder.getDeleteButton().visibility = View.VISIBLE
            holder.getIcon().startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
            holder.getDeleteButton().startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
        } else {
            holder.getDeleteButton().setImageResource(R.drawable.icon_dele)
            holder.getDeleteButton().visibility = View.GONE
            holder.getDeleteButton().clearAnimation()
            holder.getIcon().clearAnimation()
        }

        // A long press turns edit mode on unless EditStateToast.checkEditingState returns true,
        // and always consumes the press.
        itemView.setOnLongClickListener {
            if (!EditStateToast.checkEditingState(context)) {
                DataStore.editMode.value = true
            }
            true
        }

        itemView.setOnClickListener(object : View.OnClickListener {
            // In edit mode a tap deletes the entry from recommendList and refreshes. Otherwise the
            // app must be installed on the device, or a toast is shown and nothing happens.
            private fun canLaunch(): Boolean {
                if (DataStore.editMode.value!!) {
                    recommendList.remove(appInfo)
                    onRefresh()
                    return false
                }
                if (EditStateToast.checkEditingState(context)) {
                    return false
                }
                val installed = ApkParser.getPackageInfo(context, appInfo.packageName) != null
                if (!installed) {
                    Toast.makeText(context, R.string.uninstall, Toast.LENGTH_SHORT).show()
                }
                return installed
            }

            // Runs after the start tip. It logs the click, then checks package support and
            // AddAppChecker before calling addApp and starting the fly-in animation.
            private fun startRecommended(v: View) {
                AddAppChecker.source = 2
                val url = appInfo.packageName
                // The event extra is a URL built for the package in space 0.
                EventBuilder.getInstance().newBuilder().setDesc("点击主界面推荐位").setKey1(112000).setExtra(
                    ShortcutUrlBuilder.buildPackageUrl(context, 0, url)
                ).sendNow(context)
                EventReporter.report(context, "click_recommended")

                AppSupportManager.checkSupportOrShowDialog(
                    context,
                    appInfo.packageName,
                    {
                        // addApp and the flight animation run only when the checker's callback
                        // fires. If the support check fails, its empty branch means nothing else
                        // happens.
                        AddAppChecker.getInstance().check(context, appInfo.toInstalledInfo(context)) {
                            getMainHandler().removeMessages(2)
                            addApp(context, url, ApkParser.getApkPath(context, url))
                            flyIconTo(context, v, holder.getHintDot(), holder.getIcon(), holder.getNameText(), appInfo)
                        }
                    },
                    { }
                )
            }

            // The start config is fetched on a background thread at the same time the tip is
            // shown, and is not waited for.
            override fun onClick(v: View) {
                if (canLaunch()) {
                    ThreadUtil.runOnBackground {
                        UserAppReporter.fetchStartAppConfig(context, appInfo.packageName)
                    }
                    AppStartTipHelper.showAppStartTip(context, appInfo) { startRecommended(v) }
                }
            }
        })
    }

    /**
     * In edit mode a tap only leaves edit mode. Otherwise the private space opens through
     * LockActivity when available, or the pay screen when not. Analytics run only in the last two
     * branches.
     */
    private fun bindPrivacyButton(itemView: View) {
        itemView.setOnClickListener {
            if (DataStore.editMode.value!!) {
                DataStore.editMode.value = false
                return@setOnClickListener
            } else if (EditStateToast.checkEditingState(context)) {
                return@setOnClickListener
            } else if (VipUtils.isPrivacyAvailable(context)) {
                val intent = Intent(context, LockActivity::class.java)
                intent.putExtra("targetActivity", PriActivity::class.java.name)
                intent.putExtra("from", 1)
                context.startActivity(intent)
            } else {
                GuideUtil.setGuideNeverPop(context)
                NewPayActivity.start(context, 2)
            }
            EventReporter.report(context, "click_privacy_space")
            Analytics.track("da_click_main_page_private_zone")
        }
    }

    /**
     * The tile is hidden when AddGameActivity cannot be resolved. In edit mode a tap only leaves
     * edit mode.
     */
    private fun bindAddButton(itemView: View) {
        val intent = Intent(context, AddGameActivity::class.java)
        val info = context.packageManager.resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER)
        if (info == null) {
            itemView.visibility = View.GONE
        }

        itemView.setOnClickListener { _ ->
            if (DataStore.editMode.value!!) {
                DataStore.editMode.value = false
            } else if (EditStateToast.checkEditingState(context)) {
                return@setOnClickListener
            } else {
                // The context decides the target screen: inside PriActivity the private add screen
                // opens, otherwise the normal one.
                val newIntent = if (context is PriActivity) {
                    Intent(context, AddPriGameActivity::class.java).apply {
                        EventBuilder.getInstance().newBuilder().setDesc("点击私密空间主界面添加按钮")
                            .setKey1(97000).setKey2(3).setImmediate().send(context)
                    }
                } else {
                    Intent(context, AddGameActivity::class.java).apply {
                        OpTutorialGuide.resetGuides(context)
                        EventReporter.report(context, "click_plus")
                        Analytics.track("da_click_main_page_add_btn")
                    }
                }
                // Assigning flags replaces any earlier flags with FLAG_ACTIVITY_NEW_TASK.
                newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startWithAnim(context, newIntent, R.anim.zoom_in, R.anim.zoom_out)
            }
        }
        // measure(0, 0) passes UNSPECIFIED size specs, so the tile reports its natural height.
        // This is done only once.
        if (addHeight == -1) {
            itemView.measure(0, 0)
            addHeight = itemView.measuredHeight
        }
    }

    /**
     * Binds a cloned app: opacity from scale, icon, name, the multi-select look, the support mask,
     * the edit or delete badge, and click and long-click handlers.
     */
    private fun bindUseItem(holder: UseHolder, position: Int, itemView: View) {
        val appInfo = getItem(position) as AppInfo
        itemView.alpha = appInfo.scale

        // Remembers the last app in the section, e.g. index 4 of 5 apps, so endPendingAnimation
        // can animate it.
        if (IconDragHelper.isEnabled() && (position - getTypeStartPosition(0)) == (appList.size - 1)) {
            pendingView = itemView
            pendingApp = appInfo
        }
        holder.getNameText().text = appInfo.appName
        IconLoader.loadItemIcon(context, appInfo, holder.getIcon())

        // A tile in multi-select uses the pressed colour and hides the front overlay. Otherwise
        // the normal background and overlay are restored, which recycled views need.
        if (holder.multiSelect) {
            holder.getFrontView().visibility = View.GONE
            itemView.setBackgroundColor(ResourceUtils.getColorValue(context, R.color.app_main_press_multiple))
        } else {
            holder.getFrontView().visibility = View.VISIBLE
            applyItemBackground(itemView)
        }

        // The same result is used below: a supported package shows the mask and gets no long-press
        // menu.
        val supported = AppSupportManager.isSupportedPackage(context, appInfo.packageName)
        if (supported) {
            holder.getMaskLayout().visibility = View.VISIBLE
        } else {
            holder.getMaskLayout().visibility = View.GONE
        }

        itemView.setOnClickListener(object : View.OnClickListener {
            // Checks run in order: arm64 readiness, then multi-select (send to the list and
            // animate), then another editing state, then edit mode (the delete dialog only in
            // private mode). The launch is then reported, and in normal mode CloneLaunchChecker
            // decides.
            private fun canStart(): Boolean {
                if (appInfo.isArm64 && !AddAppChecker.isArm64Ready(context)) {
                    return false
                }

                if (holder.multiSelect) {
                    HandGuide.getInstance().release()
                    appInfo.isPreToList = false
                    // The broadcast is limited to this app's own package and carries the user,
                    // package, ABI and APK path.
                    context.sendBroadcast(
                        Intent(context.packageName + ".action.dlist")
                            .putExtra("type", VersionManager.typeLocal)
                            .putExtra("user", appInfo.uid)
                            .putExtra("pkg", appInfo.packageName)
                            .putExtra("isArm64", appInfo.isArm64)
                            .putExtra("apkPath", appInfo.path)
                            .setPackage(context.packageName)
                    )
                    IconDragHelper.startAddAnimation(
                        context,
                        holder.getRootLayout(),
                        holder.getHintDot(),
                        holder.getNameText(),
                        holder.getFrontView(),
                        appInfo
                    )
                    return false
                } else if (EditStateToast.checkEditingState(context)) {
                    return false
                } else if (DataStore.editMode.value!!) {
                    if (privateMode) {
                        ClonedAppUtils.showDeleteDialog(context, this@AppGridAdapter, getAppList(), appInfo)
                    }
                    return false
                }
                // Track click_launch_clone_app event
                val params = HashMap<String, Any>()
                params["package_name"] = appInfo.packageName
                params["add_space"] = appInfo.uid
                EventReporter.reportEvent(context, "click_launch_clone_app", params)

                return if (!privateMode) {
                    // The checker's return value decides the launch. Its callback removes the app
                    // from appList and refreshes when shouldContinue is true.
                    CloneLaunchChecker.getInstance().checkAndConfirm(context, appInfo) { shouldContinue ->
                        if (shouldContinue) {
                            appList.remove(appInfo)
                            onRefresh()
                        }
                    }
                } else {
                    true
                }
            }

            // PrivateAppUpdater gets the request first and runs the block afterwards. The private
            // launch and the normal token-based launch split inside that block.
            override fun onClick(v: View) {
                if (canStart()) {
                    PrivateAppUpdater.handleStartRequest(
                        context,
                        appInfo,
                        privateMode
                    ) {
                        if (privateMode) {
                            AppLauncher.launchInPrivateZone(context, appInfo)
                        } else {
                            // Token context is recorded only when a token exists and ActionLogUtil
                            // does not yet hold one for this user and package.
                            val token = AppTokenStore.getInstance(context).getToken(appInfo.uid, appInfo.packageName)
                            if (token.isNotEmpty() && !ActionLogUtil.getInstance(context).hasToken(appInfo.uid, appInfo.packageName)) {
                                ActionLogUtil.setTokenType(AppTokenStore.parseType(token))
                                ActionLogUtil.setPackageName(appInfo.packageName)
                                FirstLaunchStats.recordAddStartTime(context)
                            }
                            AppLauncher.launchApp(context, appInfo, "click_icon")
                        }
                    }
                }
            }
        })
        // The position hint is shown on every tile while AppEditState reports edit index 0, and
        // hidden otherwise.
        if (AppEditState.getEditAppIndex() == 0) {
            holder.getEditButton().setImageResource(R.drawable.edit_icon_position_hint)
            holder.getEditButton().visibility = View.VISIBLE
        } else {
            holder.getEditButton().visibility = View.GONE
        }
        // In private mode this overrides the hint with the delete badge. The badge shakes along
        // with the icon in edit mode and is hidden, with animations cleared, outside it.
        if (privateMode) {
            if (DataStore.editMode.value!!) {
                holder.getEditButton().setImageResource(R.drawable.icon_dele)
                holder.getEditButton().visibility = View.VISIBLE
                holder.getIcon().startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
                holder.getEditButton().startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake))
            } else {
                holder.getEditButton().setImageResource(R.drawable.icon_dele)
                holder.getEditButton().visibility = View.GONE
                holder.getEditButton().clearAnimation()
                holder.getIcon().clearAnimation()
            }
        }

        // The long press is always consumed. The menu opens only for packages without the support
        // mask when no other edit is in progress.
        itemView.isLongClickable = true
        itemView.setOnLongClickListener { view ->
            if (!supported && !EditStateToast.checkEditingState(context)) {
                getMenuHelper().show(context, view, position, appInfo, this@AppGridAdapter, privateMode)
            }
            true
        }
    }

    /**
     * Binds an activity icon: a notice dot, a static image or a GIF chosen by click history, and a
     * sign badge for sign type 1. The click target depends on activityInfo.type.
     */
    private fun bindActivityItem(holder: ActivityHolder, position: Int, itemView: View) {
        val activityInfo = getItem(position) as ActivityInfoM
        holder.getNameView().text = activityInfo.name

        // The dot needs a name that is not blank after trimming, and ActivityIconUtil must ask for
        // it for this gameId.
        val showHint = !TextUtils.isEmpty(activityInfo.name) &&
            activityInfo.name!!.trim().isNotEmpty() &&
            ActivityIconUtil.shouldShowNoticePoint(context, activityInfo.gameId)
        holder.getHintPoint().visibility = if (showHint) View.VISIBLE else View.GONE

        // The GIF replaces the static icon only when a GIF URL exists and the earlier click has
        // expired.
        val showingGif = !TextUtils.isEmpty(activityInfo.gifUrl) &&
            ActivityIconUtil.isIconClickExpired(context, activityInfo.gameId)

        // The static image is loaded even when the GIF is shown, so it is ready when a click swaps
        // them.
        ImageLoader.load(context, activityInfo.imageUrl, R.drawable.default_icon, holder.getIconView())

        if (showingGif) {
            ImageLoader.loadGif(context, activityInfo.gifUrl, R.drawable.default_icon, holder.getGifIcon())
            holder.getGifIcon().visibility = View.VISIBLE
            holder.getIconView().visibility = View.GONE
        } else {
            holder.getGifIcon().visibility = View.GONE
            holder.getIconView().visibility = View.VISIBLE
        }

        if (activityInfo.signType == 1) {
            holder.getSignIcon().visibility = View.VISIBLE
            holder.getSignIcon().setImageResource(R.drawable.ad_sign)
        } else {
            holder.getSignIcon().visibility = View.GONE
        }

        // Fast repeat taps are dropped. A tap records the click, clears the dot, swaps the GIF
        // back to the static icon and then opens the target.
        itemView.setOnClickListener {
            if (DialogUtil.isFastClick()) return@setOnClickListener
            ActivityIconUtil.markIconClicked(context, activityInfo.gameId)

            if (showHint) {
                ActivityIconUtil.clearNoticePoint(context, activityInfo.gameId)
                holder.getHintPoint().visibility = View.GONE
            }

            // Swaps at once on tap so the change shows without waiting for a rebind.
            if (holder.getGifIcon().visibility == View.VISIBLE) {
                holder.getGifIcon().visibility = View.GONE
                holder.getIconView().visibility = View.VISIBLE
            }

            when (activityInfo.type) {
                1 -> AppStoreHelper.openStore(context, activityInfo.clickPkg)  // 1: 应用商店
                2 -> WebViewActivity.start(context, activityInfo.clickUrl)  // 2: 内置浏览器
                3 -> NewPayActivity.start(context, 22)  // 3: VIP支付页
                4 -> {  // 4: 外置浏览器
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(activityInfo.clickUrl)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // Falls back to the in-app WebView when no external handler resolves the URL.
                    // A launch that throws shows a toast.
                    if (DialogUtil.canResolve(context, intent)) {
                        try {
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ToastUtil.showToast(context, "Permission denied")
                        }
                    } else {
                        WebViewActivity.start(context, activityInfo.clickUrl)
                    }
                }
            }

            // Each click sends the event with the gameId as a JSON extra, and reports icon_click
            // with the icon name, or an empty name when null.
            EventBuilder.getInstance().newBuilder().setDesc("Icon位点击")
                .setKey1(134000).setKey2(1)
                .setExtra(JsonBuilder.newBuilder()
                    .init()
                    .putValue("game_id", activityInfo.gameId)
                    .toJsonString())
                .send(context)

            val params = HashMap<String, Any>()
            params["icon_id"] = activityInfo.gameId
            params["icon_name"] = activityInfo.name ?: ""
            EventReporter.reportEvent(context, "icon_click", params)
        }
    }

    /**
     * Creates the BlockHandler on first use. Both add paths and endPendingAnimation share it.
     */
    private fun getMainHandler(): BlockHandler {
        return handlerLazy.value
    }

    // 推荐应用添加时，图标飞向推荐区域的动画
    private fun flyIconTo(
        context: Context,
        animView: View,
        targetPosPoint: ImageView,
        targetIcon: ImageView,
        textView: TextView,
        appInfo: AppEntry
    ) {
        // The tile's icon, name and dot are hidden during the flight and restored in the
        // flight's completion callback, or at once when there is no target view.
        targetPosPoint.visibility = View.GONE
        // The flight targets the first position of the recommend section. If that view is not laid
        // out the tile is shown again at once, so it never stays hidden.
        targetIcon.visibility = View.GONE
        textView.visibility = View.GONE
        // The clicked tile's parent, normally the RecyclerView.
        val parent = animView.parent as ViewGroup?
        val targetPos = getTypeStartPosition(1)
        // Inside a RecyclerView the layout manager maps the adapter position to an attached view.
        // Other parents are indexed as child positions.
        val childAt = if (parent is RecyclerView) parent.layoutManager?.findViewByPosition(targetPos) else parent?.getChildAt(targetPos)
        // Restores the tile's views that were hidden for the flight.
        val showTile = {
            targetPosPoint.visibility = View.VISIBLE
            targetIcon.visibility = View.VISIBLE
            textView.visibility = View.VISIBLE
        }
        if (childAt != null) {
            IconDragHelper.flyIcon(context, animView, childAt, appInfo, showTile)
        } else {
            showTile()
        }
    }

    /**
     * State here is shared by every adapter instance.
     */
    companion object {
        /**
         * Guard that lets only one install run across all adapters. It is set and cleared by
         * addAppInternal.
         */
        private var adding = false

        // Item types in display order
        private val typeOrder = intArrayOf(6, 3, 5, 7, 0, 1, 4, 2)

        /**
         * Shared backing list for the recommend section (type 1). It is visible to Java as a field
         * and can be replaced or edited from outside.
         */
        @JvmField
        var recommendList: MutableList<AppEntry> = ArrayList()

        /**
         * Matches by packageName only.
         */
        fun containsPackage(packageName: String): Boolean {
            return recommendList.any { it.packageName == packageName }
        }

        /**
         * Removes the first entry with that package and returns false when none matches. No
         * refresh is sent.
         */
        fun removePackage(packageName: String): Boolean {
            val x = recommendList.find { it.packageName == packageName } ?: return false
            return recommendList.remove(x)
        }

        /**
         * A null argument leaves the list unchanged, while an empty list clears it. Adapters do
         * not redraw until their next refresh.
         */
        @JvmStatic
        fun replaceAll(recommendAppInfoList: List<AppEntry>?) {
            recommendAppInfoList?.let {
                recommendList.clear()
                recommendList.addAll(it)
            }
        }
    }

}
