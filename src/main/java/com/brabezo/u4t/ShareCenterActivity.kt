/*
 * Presents a popup grid of share targets for the intent that started the activity, and relaunches
 * that intent inside the chosen id. Targets are gathered per id: all zone ids for VIP users,
 * otherwise only id 0. A downloaded app counts when one of its activities resolves the incoming
 * action and type, and WeChat's image-share activity is probed separately. The adapter turns the
 * resulting set into a four-column grid. A tap copies the incoming intent, points it at that
 * target and starts it through ClonedAppManager before finishing. An unhandled touch-down plays
 * the exit animation and then finishes.
 */
package com.brabezo.u4t

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.manage.ClonedAppManager
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.ImageLoader
import com.galtenor.kxqp.util.ThreadUtil
import com.galtenor.kxqp.util.VipUtils
import common.ListUtil
import ext.GuideOverlayHelper
import java.util.Objects
import download.DownloadManager

class ShareCenterActivity : BaseActivity(), DialogInterface.OnCancelListener {
    /**
     * Equality and hash use only vUid and appName and ignore the ResolveInfo, so the LinkedHashSet
     * keeps one entry per id and label: the first one added wins.
     */
    private inner class ShareInfo(private val ri: ResolveInfo, private val vUid: Int,
                                  val appName: String, val iconPath: String) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other == null || ShareInfo::class.java != other.javaClass) {
                return false
            }
            val info = other as ShareInfo
            return vUid == info.vUid
                    && appName == info.appName
        }

        fun getResolveInfo(): ResolveInfo {
            return ri
        }

        fun getVUid(): Int {
            return vUid
        }

        override fun hashCode(): Int {
            return Objects.hash(vUid, appName)
        }
    }

    /**
     * Items are copied in the set's iteration order, which for the LinkedHashSet built below is id
     * by id, in download-list order, with the WeChat image entry last for its id.
     */
    private inner class ShareAdapter(list: Set<ShareInfo>) : RecyclerView.Adapter<ShareItemViewHolder?>() {
        private val items = ArrayList<ShareInfo>()
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(holder: ShareItemViewHolder, @SuppressLint("RecyclerView") position: Int) {
            // The captured position stays valid because items is filled only in init and never
            // changes afterwards. finish() runs right away while the launch is still pending on
            // another thread.
            holder.getShareRoot().setOnClickListener {
                launchItem(position)
                finish()
            }
            val shareInfo = items[position]
            holder.getAppNameView().text = shareInfo.appName
            ImageLoader.loadIcon(mContext, shareInfo.iconPath, R.drawable.default_icon, holder.getAppIconView())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareItemViewHolder {
            val shareView = LayoutInflater.from(mContext).inflate(R.layout.share_app_item, parent, false)
            return ShareItemViewHolder(shareView)
        }

        fun launchItem(position: Int){
            val shareInfo = items[position]
            var intent = intent
            // Copying keeps the incoming action, type, data and extras for the target and leaves
            // the activity's own intent untouched.
            intent = Intent(intent)
            val activityInfo = shareInfo.getResolveInfo().activityInfo
            val componentName = ComponentName(activityInfo.applicationInfo.packageName,
                    activityInfo.name)
            intent.component = componentName
            // FORWARD_RESULT hands any result request on to the launched activity, so the original
            // caller gets the reply instead of this chooser.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            // The start runs off the UI thread. A failure is only printed, so the user sees no
            // message.
            ThreadUtil.runAsync {
                try {
                    ClonedAppManager.getInstance().startActivity(shareInfo.getVUid(), intent)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }

        init {
            items.clear()
            items.addAll(list)
        }
    }

    /**
     * Views are looked up once per holder. The init block sets fixed drawables, the background and
     * the text colour, so binding only has to fill in the name and icon.
     */
    private inner class ShareItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val appIconView = itemView.findViewById<ImageView>(R.id.share_item_app_icon)
        private val appNameView = itemView.findViewById<TextView>(R.id.share_item_app_name)
        private val shareRoot = itemView.findViewById<LinearLayout>(R.id.share_root)
        private val notInstalledMark = itemView.findViewById<ImageView>(R.id.share_app_not_install)
        private val newMark = itemView.findViewById<ImageView>(R.id.share_app_new_icon)
        private val frontIconView = itemView.findViewById<ImageView>(R.id.share_item_front)
        private val deleteMark = itemView.findViewById<ImageView>(R.id.share_delete_markView)
        private val shortcutMark = itemView.findViewById<ImageView>(R.id.share_shortcut_markView)

        fun getAppIconView(): ImageView {
            return appIconView
        }

        fun getAppNameView(): TextView {
            return appNameView
        }

        fun getShareRoot(): LinearLayout {
            return shareRoot
        }

        init {
        itemView.setBackgroundResource(R.drawable.dr_light_bg)
        frontIconView.setImageResource(R.drawable.front)
        GuideOverlayHelper.show(frontIconView)
        GuideOverlayHelper.show(appNameView)

        shareRoot.isClickable = true
        shareRoot.isLongClickable = true

        deleteMark.setImageResource(R.drawable.app_operate_selector)
        shortcutMark.setImageResource(R.drawable.app_operate_selector)

        GuideOverlayHelper.show(appNameView)
        GuideOverlayHelper.show(appIconView)
        // The colour is resolved without a theme, so theme attributes do not apply to it.
        appNameView.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.app_text_color, null))
    }
    }

    /**
     * Assigned to the activity in onCreate. The inner adapter and holders read it, so they must
     * only be built after that assignment, or lateinit throws.
     */
    private lateinit var mContext: Context
    private lateinit var mPopupView: View

    override fun onCancel(dialog: DialogInterface) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.share_center_main)
        mPopupView = findViewById(R.id.lv_popup)
        // The popup starts hidden and is shown again in the entry animation's end callback.
        GuideOverlayHelper.hide(mPopupView)
        // Initialisation happens before collectShareTargets queries apps through the helpers.
        if (!AppBaseHelper.isInitialized()) {
            AppBaseHelper.initialize(mContext)
        }
        val infoSet = collectShareTargets()
        // With no targets there is nothing to show, so a toast explains and the return skips the
        // grid and animation setup.
        if (infoSet.isEmpty()) {
            ToastUtil.show(this, R.string.no_share_apps)
            finish()
            return
        }
        val shareView = findViewById<RecyclerView>(R.id.gv_share_center)
        // Four columns: for example, 6 targets give one row of 4 and one of 2.
        val spanCount = 4
        val layoutManager = GridLayoutManager(mContext, spanCount, GridLayoutManager.VERTICAL,
                false)
        shareView.layoutManager = layoutManager
        shareView.adapter = ShareAdapter(infoSet)

        val anim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_ok_in)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                GuideOverlayHelper.show(mPopupView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
        mPopupView.startAnimation(anim)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_MASK strips pointer-index bits, so only a primary ACTION_DOWN starts the exit.
        // Activity.onTouchEvent only sees touches that no view consumed.
        if(event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN){
            // The visibility and isFinishing checks keep the exit from running before the popup is
            // shown or after finishing has begun.
            if (mPopupView.visibility == View.VISIBLE && !isFinishing) {
                val anim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_ok_out)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        GuideOverlayHelper.hide(mPopupView)
                        finish()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationStart(animation: Animation) {}
                })
                mPopupView.startAnimation(anim)
            }
        }
        return super.onTouchEvent(event)
    }

    private fun collectShareTargets(): Set<ShareInfo> {
        // Non-VIP users only get targets from id 0.
        val vUIDs: List<Int> = if (VipUtils.isVip(mContext)) {
            ClonedAppManager.getInstance().getZoneIds()
        } else {
            arrayListOf(0)
        }
        val intent = intent
        // Only the action and type are copied, since those are what activity resolution matches
        // against here.
        val shareIntent = Intent(intent.action)
        shareIntent.type = intent.type
        val imageIntent = Intent(intent.action)
        // Same action with a wildcard type, limited to the WeChat package, so its image activity
        // can be found even when the incoming type does not match it.
        imageIntent.type = "*/*"
        imageIntent.setPackage("com.tencent.mm")

        val res = LinkedHashSet<ShareInfo>()
        for (vUID in vUIDs) {
            var allSharableApps = DownloadManager.getInstance(this).getMDownloadedAppList(-1, vUID)
            val resolveInfos = ListUtil.orEmpty(ClonedAppManager.getInstance().queryIntentActivities(this, vUID, shareIntent)).toList()
            for (app in allSharableApps) {
                // The first activity whose resolvePackageName equals the app's package is taken,
                // so an app with several matching activities still yields one entry.
                val matchInfo = resolveInfos.find { app != null && it.resolvePackageName == app.packageName }
                if (matchInfo != null) {
                    res.add(ShareInfo(matchInfo, vUID, app.appName, app.iconPath))
                }
            }
            //单独识别微信的图片分享
            val weChat = allSharableApps.find { it.packageName == "com.tencent.mm" }
            if (weChat != null) {
                //检测微信的图片分享是否可用
                val imageResolveInfos = ClonedAppManager.getInstance().queryIntentActivities(this, vUID, imageIntent)
                // A null result is skipped, and the activity is picked by its exact class name.
                if (imageResolveInfos != null) {
                    val matchApp = imageResolveInfos.find { it.activityInfo.name == "com.tencent.mm.ui.tools.ShareImgUI" }
                    if (matchApp != null) {
                        // If the regular query above already added WeChat for this id under the
                        // same appName, this add is a no-op, because ShareInfo equality ignores
                        // the activity.
                        res.add(ShareInfo(matchApp, vUID, weChat.appName, weChat.iconPath))
                    }
                }
            }
        }
        return res
    }
}
