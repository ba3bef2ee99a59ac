/*
 * Shows a long-press menu for one app tile, built on PopupWindow, and carries out the chosen
 * action. show() stores the tile's context, AppInfo, adapter, anchor and list position, inflates
 * the menu, tags each row with a number and measures it. It then lets positionPopup() work out a
 * screen point and arrow offset before showing the menu over the activity's root layout. onClick()
 * reads the tag back and dispatches to the shortcut dialog, the move broadcast, the customize
 * dialog, the delete callback, a background repair or a private update. Every member that reads
 * the lateinit fields needs a prior show() that got past its null-anchor check. Names typed in
 * either dialog pass through NameSanitizer.
 */
package app.shortcut

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ApkParser
import com.galtenor.kxqp.util.BlockHandler
import com.galtenor.kxqp.util.IconLoader
import com.galtenor.kxqp.util.JsonBuilder
import com.galtenor.kxqp.util.DisplayUtil
import com.galtenor.kxqp.util.PrivateAppUpdater
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.ResourceUtils as ViewInflater
import com.brabezo.home.grid.ShortcutPermissionHelper
import com.brabezo.home.grid.widget.CustomIconLayout
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.AppIconLoader
import app.manage.AppInfo
import app.manage.AppListCallback
import app.manage.LauncherPermissions
import app.manage.LoadingDialogs
import app.manage.ToastUtil
import app.analytics.AppEditState
import app.analytics.GameShortcutManager
import app.analytics.VersionManager
import analytics.Analytics
import download.DownloadManager
import device.DeviceIdUtils
import java.util.regex.Pattern

/**
 * 长按应用弹窗
 */
class AppIconPopup : PopupWindow(), View.OnClickListener {

    private lateinit var mContext: Context
    /**
     * The host application's own package, taken from the Context, not the clicked app's; it
     * prefixes the move broadcast action and limits that broadcast to this package.
     */
    private lateinit var packageName: String

    /**
     * The anchor tile; positionPopup() reads its on-screen location and height.
     */
    private lateinit var view: View

    private var screenHeight = 0
    private var screenWidth = 0

    /**
     * Adapter index of the tile; positionPopup() takes it modulo the column count to find the
     * tile's column.
     */
    private var position = 0

    private lateinit var mAppInfo: AppInfo

    /**
     * Nullable, and set to null after each refresh, so once a refresh has run, move and delete do
     * nothing until show() supplies an adapter again.
     */
    private var adapter: AppListCallback? = null
    /**
     * Receives the posted loading and success steps of a repair and the 50 ms delayed list
     * refreshes.
     */
    private val handler = BlockHandler()
    /**
     * Top-left corner in screen pixels, filled by positionPopup() and passed to showAtLocation().
     */
    private lateinit var windowPoint: Point
    /**
     * Set in setupMenuItems(); buildClickParams() reads it to fill the "area" field.
     */
    private var isPrivate = false

    /** 应用名文本监听器，过滤非法字符 */
    private inner class NameTextWatcher(private val editText: EditText) : TextWatcher {

        override fun beforeTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
        }

        /**
         * setText() fires this callback again, but on that pass the text is already clean, so
         * takeUnless yields null and the method returns, which stops the recursion. The cursor is
         * moved to the end because setText resets it.
         */
        override fun onTextChanged(arg0: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
            val text = editText.text.toString()
            val filteredText = NameSanitizer.sanitize(text).takeUnless { it == text } ?: return
            editText.setText(filteredText)
            editText.setSelection(filteredText.length)
        }

        override fun afterTextChanged(arg0: Editable?) {}
    }

    companion object NameSanitizer {
        /**
         * Matches every character other than ASCII letters, digits, '@', '_', '.' and CJK
         * ideographs U+4E00–U+9FA5; for example "My App!" becomes "MyApp".
         */
        private val ILLEGAL_CHARS = Pattern.compile("[^a-zA-Z0-9@_.\u4e00-\u9fa5]")

        /**
         * 过滤字符串中的非法字符并裁剪首尾空白
         */
        fun sanitize(name: String): String {
            return filterAndTrim(name)
        }

        /**
         * Works like String.trim() on the filtered text: while skip is true it moves start past
         * characters <= ' ', and after the first other character it moves length back from the
         * end. Trace "  ab ": start moves to 2, then length moves from 4 to 3, and the result is
         * subSequence(2, 4) = "ab". Empty or all-blank input ends with start = length + 1 and
         * returns "".
         */
        private fun filterAndTrim(name: String): String {
            val filtered = removeIllegalChars(name)
            var start = 0
            var length = filtered.length - 1
            var skip = true
            while (start <= length) {
                val index = if (skip) start else length
                val shouldTrim = filtered[index] <= ' '
                if (!skip) {
                    if (shouldTrim) {
                        length--
                        continue
                    }
                    break
                }
                if (!shouldTrim) {
                    skip = false
                } else {
                    start++
                }
            }
            return filtered.subSequence(start, length + 1).toString()
        }

        private fun removeIllegalChars(name: String): String {
            return ILLEGAL_CHARS.matcher(name).replaceAll("")
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    fun show(
        context: Context,
        anchor: View?,
        position: Int,
        appInfo: AppInfo,
        adapter: AppListCallback?,
        isPrivate: Boolean
    ) {
        // Closes any menu this instance is already showing, so one instance can be reused for
        // another tile.
        dismiss()
        if (anchor == null) {
            return
        }
        mContext = context
        packageName = context.packageName
        mAppInfo = appInfo
        this.adapter = adapter
        // The cast throws if the context is not an Activity. If R.id.full_layout is not found, the
        // popup is set up but never shown and nothing is tracked.
        val root = (context as Activity).window.decorView.findViewById<View>(R.id.full_layout)
        this.view = anchor
        this.position = position
        // A transparent background, so only the inflated layout is visible.
        setBackgroundDrawable(ColorDrawable(0))
        val contentLayout = ViewInflater.inflateLayout(
            mContext, R.layout.lyl_pop_window
        ) ?: return
        this.contentView = contentLayout
        // Must follow the contentView assignment, because setupMenuItems() looks its rows up in
        // contentView.
        setupMenuItems(isPrivate)
        isOutsideTouchable = false
        isFocusable = true
        // The width is fixed at exactly 168 dp. The height is AT_MOST a very large bound, shifted
        // right by 2 because MeasureSpec keeps the mode in the top two bits. The height the
        // content reports is what positionPopup() uses.
        val menuWidth = AppIconLoader.dp2px(context, 168f)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(
            Integer.MAX_VALUE shr 2,
            View.MeasureSpec.AT_MOST
        )
        contentView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        contentView.measure(widthSpec, heightSpec)
        // The screen size must be read before positionPopup(), which uses both values.
        val metrics = DeviceIdUtils.getDisplayMetrics(context)
        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels
        positionPopup()
        if (root != null) {
            showAtLocation(root, Gravity.TOP or Gravity.LEFT, windowPoint.x, windowPoint.y)
            Analytics.instance.track("da_show_long_press_menu") {
                buildShowParams(isPrivate, appInfo)
            }
        }
    }

    override fun onClick(v: View) {
        // The rows carry Int tags 1–6 from setupMenuItems(); toString plus parseInt turns them
        // back into the behavior number.
        val behavior = Integer.parseInt(v.tag.toString())

        when (behavior) {
            1 -> showAddShortcutDialog(mAppInfo)
            2 -> {
                // Move: records the edited uid, shows a hint, and, only when an adapter exists,
                // sends "<host package>.action.switch.button" with behavior 1 and the uid.
                AppEditState.setEditAppIndex(mAppInfo.uid)
                ToastUtil.show(mContext, R.string.long_click_icon_hint)
                adapter?.let {
                    Intent("$packageName.action.switch.button").apply {
                        putExtra("behavior", 1)
                        putExtra("uid", mAppInfo.uid)
                        setPackage(packageName)
                        mContext.sendBroadcast(this)
                    }
                }
            }
            3 -> showCustomizeDialog(mAppInfo)
            4 -> adapter?.onAppSelected(mAppInfo)
            5 -> {
                // The menu is closed before the repair starts, and the repair runs off the calling
                // thread through ThreadUtil.
                dismiss()
                val loadingDialogs = LoadingDialogs.getInstance()
                ThreadUtil.runInBackground {
                    runRepair(this, loadingDialogs)
                }
            }
            6 -> PrivateAppUpdater.checkPrivateUpdate(mContext, mAppInfo)
            else -> {}
        }

        // Reached after every branch; the shortcut and customize dialogs are separate Dialogs, so
        // they stay open after the menu closes.
        dismiss()
        Analytics.instance.track("da_click_menu") {
            buildClickParams(this, behavior)
        }
    }

    /** 显示长按菜单参数 */
    private fun buildShowParams(isPrivate: Boolean, appInfo: AppInfo): Map<String?, Any?> {
        val area = if (isPrivate) "private" else "normal"
        return mapOf(
            "area" to area,
            "package_name" to appInfo.packageName,
            "clone_name" to appInfo.appName,
            "zone" to appInfo.uid
        )
    }

    /** 点击菜单参数 */
    private fun buildClickParams(popup: AppIconPopup, behavior: Int): Map<String?, Any?> {
        // "zone" is the clone's uid, and icon_name uses the same numbering as the row tags; any
        // other number gives "".
        val area = if (popup.isPrivate) "private" else "normal"
        val packageName = popup.mAppInfo.packageName
        val appName = popup.mAppInfo.appName
        val zone = popup.mAppInfo.uid
        val iconName = when (behavior) {
            1 -> "create shortcut"
            2 -> "move"
            3 -> "customize"
            4 -> "delete"
            5 -> "repair"
            6 -> "update"
            else -> ""
        }
        return mapOf(
            "area" to area,
            "package_name" to packageName,
            "clone_name" to appName,
            "zone" to zone,
            "icon_name" to iconName
        )
    }

    /**
     * 初始化菜单项，私密应用只保留删除与更新，普通应用隐藏更新
     */
    private fun setupMenuItems(privateApp: Boolean) {
        // Tags 1–6 mean shortcut, move, customize, delete, repair and update, and onClick()
        // depends on them. Private apps keep only delete and update; normal apps hide only update.
        isPrivate = privateApp
        val root = contentView

        val setView = root.findViewById<RelativeLayout>(R.id.item_pop_icon_relative)
        setView.tag = 1
        setView.setOnClickListener(this)
        val moveView = root.findViewById<RelativeLayout>(R.id.item_pop_move_relative)
        moveView.tag = 2
        moveView.setOnClickListener(this)
        val setIcoView = root.findViewById<RelativeLayout>(R.id.item_pop_custom_relative)
        setIcoView.tag = 3
        setIcoView.setOnClickListener(this)
        val deleteView = root.findViewById<RelativeLayout>(R.id.item_pop_delete_relative)
        deleteView.tag = 4
        deleteView.setOnClickListener(this)
        val repairView = root.findViewById<RelativeLayout>(R.id.item_pop_repair_relative)
        repairView.tag = 5
        repairView.setOnClickListener(this)
        val updateView = root.findViewById<RelativeLayout>(R.id.rl_item_pop_update)
        updateView.tag = 6
        updateView.setOnClickListener(this)
        if (privateApp) {
            setView.visibility = View.GONE
            moveView.visibility = View.GONE
            setIcoView.visibility = View.GONE
            repairView.visibility = View.GONE
        } else {
            updateView.visibility = View.GONE
        }
    }

    private fun hideKeyboard(lostView: View?) {
        if (lostView == null) return
        // Hides the soft keyboard for the window the given view is attached to; a null view does
        // nothing.
        val im = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        im?.hideSoftInputFromWindow(lostView.windowToken, 0)
    }

    /**
     * 计算并设置弹出窗口的位置坐标
     */
    private fun positionPopup() {
        // Only the x and y of this point are set; positionPopup() also sets the arrow margin, the
        // popup size and the animation.
        windowPoint = Point()
        val mPosition = IntArray(2)
        view.getLocationOnScreen(mPosition)
        val imgUp = contentView.findViewById<ImageView>(R.id.pop_title_up)
        val imgDown = contentView.findViewById<ImageView>(R.id.pop_title_down)
        val mItem = position
        val config = DisplayUtil
        // In RTL the column is mirrored, so with 4 columns index 0 becomes 3.
        var index = mItem % config.columnCount()
        val popupWidth: Int = AppIconLoader.dp2px(mContext, 168f)
        val popupHeight = contentView.measuredHeight
        var left = 0
        if (DialogUtil.isRtl()) {
            index = config.columnCount() - index - 1
        }
        // For 3 columns, the left column is offset 12 dp from the icon, the middle one starts at
        // the icon and the right one is right-aligned 12 dp from the screen edge; left is the
        // arrow's margin inside the popup.
        if (config.columnCount() == 3) {
            if (index == 0) {
                windowPoint.x = mPosition[0] + AppIconLoader.dp2px(mContext, 12f)
                left = AppIconLoader.dp2px(mContext, 14f)
            } else if (index == 1) {
                windowPoint.x = mPosition[0]
                left = popupWidth / 2 - AppIconLoader.dp2px(mContext, 8f)
            } else if (index == 2) {
                windowPoint.x = screenWidth - AppIconLoader.dp2px(mContext, 12f) - popupWidth
                left = popupWidth - AppIconLoader.dp2px(mContext, 30f)
            }
        } else {
            // For other column counts, the arrow for indexes 0, 2 and 3 is aimed at the screen x
            // of w/8, 5w/8 or 7w/8, less 11 dp, measured from the popup's x. Example: w = 1080,
            // 168 dp = 504 px, index 2 gives x = 1080 - 270 - 504 = 306 and left = 675 - 306 - 33
            // = 336. Indexes above 3 keep x and left at 0.
            if (index == 0) {
                windowPoint.x = mPosition[0] + AppIconLoader.dp2px(mContext, 12f)
                left = (screenWidth / 8) - windowPoint.x - AppIconLoader.dp2px(mContext, 11f)
            } else if (index == 1) {
                windowPoint.x = mPosition[0]
                left = (screenWidth / 8) - AppIconLoader.dp2px(mContext, 11f)
            } else if (index == 2) {
                windowPoint.x = screenWidth - (screenWidth / 4) - popupWidth
                left = screenWidth * 5 / 8 - windowPoint.x - AppIconLoader.dp2px(mContext, 11f)
            } else if (index == 3) {
                windowPoint.x = screenWidth - AppIconLoader.dp2px(mContext, 12f) - popupWidth
                left = screenWidth * 7 / 8 - windowPoint.x - AppIconLoader.dp2px(mContext, 11f)
            }
        }
        // If the space below the anchor is no more than the popup height, the popup goes above it
        // and imgUp is shown. Example: screen 2000, anchor top 1700 and height 200 leave 100 <=
        // 400, so y = 1700 - 400 = 1300. Otherwise the popup overlaps the anchor's bottom by 11 dp
        // and imgDown is shown.
        if (screenHeight - (mPosition[1] + view.height) <= popupHeight) {
            windowPoint.y = mPosition[1] - popupHeight
            val params = imgUp.layoutParams as RelativeLayout.LayoutParams
            imgUp.visibility = View.VISIBLE
            imgDown.visibility = View.GONE
            params.leftMargin = left
            imgUp.layoutParams = params
        } else {
            windowPoint.y = mPosition[1] + view.height - AppIconLoader.dp2px(mContext, 11f)
            val params = imgDown.layoutParams as RelativeLayout.LayoutParams
            imgDown.visibility = View.VISIBLE
            imgUp.visibility = View.GONE
            params.leftMargin = left
            imgDown.layoutParams = params
        }
        width = popupWidth
        val extraHeight = AppIconLoader.dp2px(mContext, 11f)
        // The window is 11 dp taller than the measured content.
        height = popupHeight + extraHeight
        animationStyle = R.style.pop_window_animation
    }
    
    /**
     * 修复应用
     *
     * 先在主线程显示修复中加载框，执行修复后再回到主线程关闭加载框并提示成功
     *
     * @param me AppIconPopup 当前实例引用
     */
    private fun runRepair(me: AppIconPopup, loadingDialogs: LoadingDialogs) {
        // Runs on the worker thread from onClick(). The loading dialog is posted first, launchGame
        // runs on that worker thread, and the success step is posted once it returns. me is the
        // same instance as this.
        me.handler.post { showRepairingToast(loadingDialogs, me) }
        GameShortcutManager.launchGame(me.mContext, me.mAppInfo)
        me.handler.post { showRepairSuccess(loadingDialogs, me) }
    }
    
    /**
     * 显示修复中加载框
     *
     * @param me AppIconPopup 当前实例引用
     */
    private fun showRepairingToast(loadingDialogs: LoadingDialogs, me: AppIconPopup) {
        loadingDialogs.showLoading(me.mContext, me.mContext.getString(R.string.reparing), false)
    }
    
    /**
     * 显示修复成功提示
     *
     * 执行UI操作：
     * 1. 隐藏加载弹窗
     * 2. 显示修复成功的Toast
     *
     * @param me AppIconPopup 当前实例引用
     */
    private fun showRepairSuccess(loadingDialogs: LoadingDialogs, me: AppIconPopup) {
        //关闭弹窗
        loadingDialogs.dismiss()
        //修复成功
        ToastUtil.show(me.mContext, R.string.repair_success)
    }

    private fun showAddShortcutDialog(appInfo: AppInfo) {
        // Model tier 1 cannot add shortcuts, so it only shows a toast.
        if (LauncherPermissions.getModelTier() == 1) {
            ToastUtil.show(mContext, R.string.can_not_add_shortcut)
            dismiss()
            return
        }
        val dialogView = ViewInflater.inflateLayout(mContext, R.layout.lyl_pop_custom_icon_dialog)
        val iconView = dialogView.findViewById<ImageView>(R.id.added_icon_img)
        IconLoader.loadItemIcon(mContext, appInfo, iconView)
        val nameEdit = dialogView.findViewById<EditText>(R.id.pop_name_edit)
        // The hint is the current app name, or "" when the name is empty.
        nameEdit.hint = if (TextUtils.isEmpty(appInfo.appName)) "" else appInfo.appName
        nameEdit.addTextChangedListener(NameTextWatcher(nameEdit))
        val iconLayout = dialogView.findViewById<CustomIconLayout>(R.id.custom_relaLayout)
        val dialog = Dialog(mContext, R.style.pop_custom_dialog_theme)
        iconLayout.setDialog(dialog)
        dialog.setContentView(dialogView)
        val confirmBtn = dialogView.findViewById<Button>(R.id.pop_sure_but)
        // On confirm, the shortcut is created with the typed name and the selected icon. If
        // "not_remind" is false, the origin and a {pkg, uid} JSON are saved in "permissionSp".
        // Tier 0 then sets not_remind to true and stops, while other tiers open the permission
        // dialog with mode 1.
        confirmBtn.setOnClickListener {
            hideKeyboard(confirmBtn)
            DialogUtil.dismiss(dialog)
            val iconPath = iconLayout.selectedIconPath()
            updateAppInfo(nameEdit.text.toString(), iconPath)
            Analytics.instance.track("da_create_shortcut") {
                buildCustomNameParams(appInfo, nameEdit)
            }
            val preferences = mContext.getSharedPreferences("permissionSp", Context.MODE_PRIVATE)
            val needRequest = !preferences.getBoolean("not_remind", false)
            if (!needRequest) {
                return@setOnClickListener
            }
            preferences.edit().putString("from", "addIcon").apply()
            val infoJson = JsonBuilder.newBuilder()
                .init()
                .putString("pkg", appInfo.packageName)
                .putValue("uid", appInfo.uid)
                .toJsonString()
            preferences.edit().putString("infoJson", infoJson).apply()
            val modelTier = LauncherPermissions.getModelTier()
            if (modelTier == 0) {
                preferences.edit().putBoolean("not_remind", true).apply()
                return@setOnClickListener
            }
            ShortcutPermissionHelper.showShortcutDialog(mContext, 1, infoJson)
        }

        dialogView.setBackgroundColor(Color.TRANSPARENT)
        val window = dialog.window
        if (window != null) {
            // Keeps the keyboard hidden at first, resizes for it when it opens, centers the dialog
            // and stretches it to the full display width.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            window.setGravity(Gravity.CENTER)
            val attributes = window.attributes
            val wm = dialogView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            attributes.width = display.width
            window.attributes = attributes
        }
        DialogUtil.show(dialog)
    }

    /** 自定义图标和应用名参数 */
    private fun buildCustomNameParams(
        appInfo: AppInfo,
        nameEdit: EditText
    ): Map<String?, Any?> {
        return mapOf(
            "package_name" to appInfo.packageName,
            "clone_name" to appInfo.appName,
            "zone" to appInfo.uid,
            "custom_app_name" to nameEdit.text.toString()
        )
    }

    private fun showCustomizeDialog(appInfo: AppInfo) {
        val dialogView = ViewInflater.inflateLayout(mContext, R.layout.lyl_pop_self_icon_dialog)
        val nameEdit = dialogView.findViewById<EditText>(R.id.pop_name_edit)
        nameEdit.hint = if (TextUtils.isEmpty(appInfo.appName)) "" else appInfo.appName
        nameEdit.addTextChangedListener(NameTextWatcher(nameEdit))
        val iconLayout = dialogView.findViewById<CustomIconLayout>(R.id.custom_relaLayout)
        val dialog = Dialog(mContext, R.style.pop_custom_dialog_theme)
        iconLayout.setDialog(dialog)
        dialog.setContentView(dialogView)
        val confirmBtn = dialogView.findViewById<Button>(R.id.pop_sure_but)
        // Does nothing when no icon is picked and the name is empty. Otherwise "ppath" is always
        // written, as null when only the name changed, and "gname" only for a non-empty name. The
        // list is reloaded 50 ms later.
        confirmBtn.setOnClickListener {
            hideKeyboard(confirmBtn)
            DialogUtil.dismiss(dialog)
            val iconPath = iconLayout.selectedIconPath()
            if (iconPath == null && TextUtils.isEmpty(nameEdit.text)) {
                return@setOnClickListener
            }
            val changes = HashMap<String, String?>()
            changes["ppath"] = iconPath
            if (!TextUtils.isEmpty(nameEdit.text)) {
                changes["gname"] = nameEdit.text.toString()
            }
            VersionManager.getInstance()
                .editAppListDetail(appInfo.gameId, appInfo.packageName, changes, appInfo.uid)
            adapter?.let {
                handler.postDelayed({ refreshAdapter(this, appInfo, it) }, 50)
            }
        }

        val resetBtn = dialogView.findViewById<Button>(R.id.pop_reset_but)
        // Reset writes "ppath" = "0" only when an alternate icon path exists. It restores the
        // label read from the APK at appInfo.path, or shows a toast when that label is empty, and
        // adds no gname when the label already matches. editAppListDetail runs even when the map
        // is empty.
        resetBtn.setOnClickListener {
            hideKeyboard(resetBtn)
            DialogUtil.dismiss(dialog)
            val hasIcon = !TextUtils.isEmpty(appInfo.iconPathAlt)
            val changes = HashMap<String, String?>()
            if (hasIcon) {
                changes["ppath"] = "0"
            }
            val baseName = ApkParser.getAppLabel(mContext, appInfo.path)
            if (TextUtils.isEmpty(baseName)) {
                ToastUtil.show(mContext, R.string.uninstall)
            } else if (baseName != appInfo.appName) {
                changes["gname"] = baseName
            }
            VersionManager.getInstance()
                .editAppListDetail(appInfo.gameId, appInfo.packageName, changes, appInfo.uid)
            adapter?.let {
                handler.postDelayed({ refreshAdapterLater(it, this, appInfo) }, 50)
            }
        }

        dialogView.setBackgroundColor(Color.TRANSPARENT)
        val window = dialog.window
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            window.setGravity(Gravity.CENTER)
            val attributes = window.attributes
            val wm = dialogView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            attributes.width = display.width
            window.attributes = attributes
        }
        DialogUtil.show(dialog)
    }

    private fun refreshAdapter(
        me: AppIconPopup,
        appInfo: AppInfo,
        adapter: AppListCallback
    ) {
        // Reloads the list for this uid with -1 as the first argument, notifies the adapter and
        // then drops the popup's reference to it.
        val all = DownloadManager.getInstance(me.mContext).getMDownloadedAppList(-1, appInfo.uid)
        adapter.onAppsLoaded(all)
        adapter.onRefresh()
        me.adapter = null
    }

    private fun refreshAdapterLater(
        adapter: AppListCallback,
        me: AppIconPopup,
        appInfo: AppInfo
    ) {
        // Does the same work as refreshAdapter(), taking its parameters in a different order.
        val all = DownloadManager.getInstance(me.mContext).getMDownloadedAppList(-1, appInfo.uid)
        adapter.onAppsLoaded(all)
        adapter.onRefresh()
        me.adapter = null
    }

    /** 临时替换名称和图标来创建快捷方式，之后恢复原值 */
    private fun updateAppInfo(gameName: String?, iconPath: String?) {
        // Only the name and the icon are restored afterwards; the rename flag keeps the value set
        // for the shortcut. The restore runs outside the try block, so it also runs when
        // addShortcut throws, and that exception is dropped. Example: name "Work" with no icon
        // gives a shortcut named "Work" with the current icon, and then appName goes back.
        val oldName = mAppInfo.appName
        val oldIcon = mAppInfo.iconPath
        try {
            val manager = GameShortcutManager.getInstance()
            manager.initContext(mContext)
            if (mAppInfo.rename) mAppInfo.rename = false
            if (!TextUtils.isEmpty(gameName)) {
                mAppInfo.rename = true
                mAppInfo.appName = gameName!!
            }
            if (iconPath != null) mAppInfo.iconPath = iconPath
            manager.addShortcut(mAppInfo)
        } catch (ignored: Exception) {
        }
        mAppInfo.appName = oldName
        mAppInfo.iconPath = oldIcon
    }
}
