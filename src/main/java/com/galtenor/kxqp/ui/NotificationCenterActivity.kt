/*
 * Lists the downloaded apps for each uid and lets the user switch each app's notifications on or
 * off through NotificationCloseHelper. onCreate sets the layout, then initViews finds the views
 * and sets up the list, and only then loadAppList fills it, because loadAppList uses those views.
 * The adapter reads each app's open or closed state once when it is built and keeps it in a
 * MutablePair per row. A click writes the change to the helper and to that pair, so the row shows
 * the right state when it is bound again. Turning notifications off asks for confirmation first;
 * turning them on does not.
 */
package com.galtenor.kxqp.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.AppBaseHelper
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.IconLoader
import com.galtenor.kxqp.util.NotificationCloseHelper
import com.galtenor.kxqp.util.ResourceUtils
import com.brabezo.home.grid.CustomDialogFactory
import app.analytics.AppLauncher
import sku.SkuKey
import app.manage.AppInfo
import analytics.Analytics
import download.DownloadManager

class NotificationCenterActivity : BaseFragmentActivity() {

    private lateinit var mContext: Context
    private lateinit var mNoAppLayout: LinearLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: AppAdapter

    /**
     * Gathers the downloaded apps for each uid and puts a new adapter on the list, then shows
     * either the list or the empty-state layout.
     */
    private fun loadAppList() {
        // AppBaseHelper is set up here if it is not ready yet, before AppLauncher and
        // DownloadManager are asked for data.
        if (!AppBaseHelper.isReady()) {
            AppBaseHelper.setUp(mContext)
        }
        val pageCount = AppLauncher.getMaxUid(mContext)
        val list = ArrayList<AppInfo>()
        // The range is inclusive, so if getMaxUid returns 2, uids 0, 1 and 2 are each queried. A
        // negative value leaves the list empty, and the empty-state layout is shown.
        if (pageCount >= 0) {
            for (i in 0..pageCount step 1) {
                val downloadedAppList =
                    DownloadManager.getInstance(this).getMDownloadedAppList(-1, i)
                if (downloadedAppList.isNotEmpty()) {
                    list.addAll(downloadedAppList)
                }
            }
        }
        mAdapter = AppAdapter(list)
        mRecyclerView.adapter = mAdapter
        // The check uses the adapter's count, not the raw list, because the adapter merges equal
        // AppInfo entries.
        if (mAdapter.itemCount == 0) {
            mRecyclerView.visibility = View.GONE
            mNoAppLayout.visibility = View.VISIBLE
        } else {
            mRecyclerView.visibility = View.VISIBLE
            mNoAppLayout.visibility = View.GONE
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).setText(R.string.notification_center_title)
        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
        mNoAppLayout = findViewById(R.id.add_no_app_layout)
        mRecyclerView = findViewById(R.id.app_listview_app)
        mRecyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)

    }

    /**
     * The callback runs only from onNegative, after the dialog is dismissed; onPositive only
     * dismisses it. The dialog can still be closed with back, but not by touching outside it.
     */
    private fun showNotificationDialog(callback: Callback?) {
        CustomDialogFactory.Params()
            .setContent(ResourceUtils.getStringById(mContext, R.string.notification_center_content))
            .setLeftText(ResourceUtils.getStringById(mContext, R.string.dialog_cancel))
            .setRightText(ResourceUtils.getStringById(mContext, R.string.pop_dialog_sure))
            .setButtonCallback(object : CustomDialogFactory.ButtonCallback {
                override fun onPositive(dialog: Dialog) {
                    DialogUtil.dismissDialog(dialog)
                }

                override fun onNegative(dialog: Dialog) {
                    DialogUtil.dismissDialog(dialog)
                    callback?.onConfirm()
                }
            }).build(mContext)?.let {
                it.setCanceledOnTouchOutside(false)
                it.setCancelable(true)
                DialogUtil.showDialog(it)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(R.layout.activity_notice_center)
        // initViews has to run before loadAppList, because loadAppList uses mRecyclerView and
        // mNoAppLayout, which are lateinit.
        initViews()
        loadAppList()
    }

    interface Callback {
        fun onConfirm()
    }

    private inner class AppAdapter(allList: List<AppInfo>) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {
        /**
         * associateWith builds a map, so equal AppInfo entries become one row. Sorting by
         * descending Boolean puts apps whose notifications are open first, and the stable sort
         * keeps load order within each group.
         */
        private val items = allList.associateWith {
            !NotificationCloseHelper.isNotificationClosed(it.uid, it.packageName)
        }.toList().sortedByDescending { it.second }.map { MutablePair(it.first, it.second) }.toList()

        inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val rootView: View = view.findViewById(R.id.lock_game_item_root)
            val appNameView: TextView = view.findViewById(R.id.tv_app_name)
            val iconView: ImageView = view.findViewById(R.id.iv_app_icon)
            val switchView: Switch = view.findViewById(R.id.switch_btn)

            init {
                rootView.setBackgroundResource(R.drawable.first_recomm_item_bg)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            val inflate = LayoutInflater.from(mContext).inflate(R.layout.listview_no_notice_app, parent, false)
            return AppViewHolder(inflate)
        }

        /**
         * Left empty on purpose: RecyclerView calls the payload overload below, which does all the
         * binding.
         */
        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int, payloads: MutableList<Any>) {
            val pair = items[position]
            val appInfo = pair.first
            val sku = SkuKey(appInfo.uid, appInfo.packageName)
            IconLoader.loadItemIcon(mContext, appInfo, holder.iconView)
            // A uid of 0 shows the bare name plus a trailing space; a uid of 2 shows the name
            // followed by "3".
            val num = if (appInfo.uid == 0) "" else "${appInfo.uid + 1}"
            holder.appNameView.text = String.format("%s %s", appInfo.appName, num)
            holder.switchView.isChecked = pair.second
            // 开关关掉后不可以点击了，通过item来点击
            holder.switchView.isClickable = false
            holder.switchView.isEnabled = false
            // The analytics event runs after isChecked has been changed, so the switch value it
            // reads is the new state.
            val switchCallback: () -> Unit = {
                Analytics.logEvent("da_click_notification_switch") {
                    mapOf(
                        "package_name" to appInfo.packageName,
                        "clone_name" to appInfo.appName,
                        "switch" to if (holder.switchView.isChecked) "off" else "on",
                        "zone" to appInfo.uid
                    )
                }
            }
            holder.itemView.setOnClickListener {
                if (holder.switchView.isChecked) {
                    showNotificationDialog(object : Callback {
                        override fun onConfirm() {
                            NotificationCloseHelper.closeNotification(sku.uid, sku.packageName)
                            holder.switchView.isChecked = false
                            // The pair is updated along with the view, so a recycled or rebound
                            // row reads the new state from items and not the state captured at
                            // load.
                            pair.second = false
                            switchCallback.invoke()
                        }
                    })
                } else {
                    NotificationCloseHelper.openNotification(sku.uid, sku.packageName)
                    holder.switchView.isChecked = true
                    pair.second = true
                    switchCallback.invoke()
                }
            }
        }

        /**
         * The second value is a var so click handlers can update a row's notification state in
         * place.
         */
        inner class MutablePair<K, V>(val first: K, var second: V)
    }

    companion object
}
