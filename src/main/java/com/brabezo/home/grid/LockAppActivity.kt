/*
 * Shows the downloaded apps from every virtual level in one list and lets the user lock or unlock
 * each of them. onResume calls refreshAppList, which shows a loading dialog, gathers the apps on a
 * worker thread and passes them to updateList on the UI thread. updateList either shows the
 * empty-state layout or fills the inner adapter. The adapter puts locked apps first and unlocked
 * apps after them, and each group has a header. Tapping a row flips its lock through
 * LockAppManager, logs the change and regroups the list, so initViews must have run before any
 * refresh.
 */
package com.brabezo.home.grid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.IconLoader
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.ThreadUtil

import ext.GuideOverlayHelper

import analytics.Analytics

import app.analytics.AppLauncher

import app.manage.AppInfo
import app.manage.LoadingDialogs
import app.manage.LockAppManager

import download.DownloadManager

class LockAppActivity : BaseActivity() {
    private lateinit var mListView: ListView
    private lateinit var mContext: Context
    private var mAdapter: LockAppAdapter? = null
    private lateinit var mNoAppLayout: LinearLayout
    private var mLoadingDialog: Dialog? = null
    
    private fun refreshAppList() {
        // A dialog that is still showing means a load is already running, so this returns at once
        // instead of stacking a second dialog and a second fetch.
        if (mLoadingDialog?.isShowing == true) {
            return
        }

        mLoadingDialog = LoadingDialogs.getInstance().showLoading(mContext, mContext.getString(R.string.loading), false)
        ThreadUtil.execute {
            val virtualCount = AppLauncher.getMaxUid(mContext)
            val downloadedAppList = ArrayList<AppInfo>()
            // The range is inclusive: if getMaxUid returns 2, levels 0, 1 and 2 are each queried,
            // which makes three calls whose results are merged in level order.
            for (virtualLevel in 0..virtualCount) {
                val appList = DownloadManager.getInstance(mContext).getMDownloadedAppList(-1, virtualLevel)
                downloadedAppList.addAll(appList)
            }
            // The views may only be touched on the main thread, so the dialog is dismissed and the
            // list is updated there.
            runOnUiThread {
                DialogUtil.dismiss(mLoadingDialog)
                updateList(downloadedAppList)
            }
        }
    }
    
    private fun updateList(downloadedAppList: List<AppInfo>) {
        // On an empty result this returns before touching the adapter, so an existing adapter
        // keeps its old rows, but they stay hidden behind the empty layout.
        if (downloadedAppList.isEmpty()) {
            GuideOverlayHelper.hide(mListView)
            GuideOverlayHelper.show(mNoAppLayout)
            return
        } else {
            GuideOverlayHelper.show(mListView)
            GuideOverlayHelper.hide(mNoAppLayout)
        }

        // The adapter is created and attached on the first non-empty load only. Later loads reuse
        // it and just ask it to redraw.
        if (mAdapter == null) {
            mAdapter = LockAppAdapter()
            mAdapter?.setAppList(downloadedAppList)
            mListView.adapter = mAdapter
        } else {
            mAdapter?.setAppList(downloadedAppList)
            mAdapter?.notifyDataSetChanged()
        }
    }
    
    private fun initViews() {
        // 初始化UI组件
        val title = findViewById<TextView>(R.id.tv_title)
        title.setText(R.string.lockapp_title)
        val back = findViewById<View>(R.id.iv_back)
        back.setOnClickListener {
            finish()
        }
        mListView = findViewById(R.id.app_listview_app)
        mNoAppLayout = findViewById(R.id.add_no_app_layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tools_lock_app)
        // The adapter and the refresh both read mContext, so it has to be set here, before
        // onResume can run.
        mContext = this
        initViews()
        val event = Analytics.instance
        event.trackEvent("da_login_add_lock")
    }

    override fun onResume() {
        super.onResume()
        refreshAppList()
    }

    private inner class LockAppAdapter : BaseAdapter() {
        private val allApps: ArrayList<AppInfo> = ArrayList()
        private val lockedApps = ArrayList<AppInfo>()
        private val unlockedApps = ArrayList<AppInfo>()

        /**
         * Calling this with no argument regroups the adapter's own stored list after a lock
         * change. The identity check matters here, because clearing allApps when it is also the
         * source would empty it before the copy.
         */
        fun setAppList(allAppList: List<AppInfo> = allApps) {
            if (allApps !== allAppList) {
                allApps.clear()
                allApps.addAll(allAppList)
            }

            lockedApps.clear()
            unlockedApps.clear()
            // Each app is put in a group by asking LockAppManager for its current state, and input
            // order is kept within each group.
            for (appInfo in allAppList) {
                if (LockAppManager.isLocked(mContext, appInfo)) {
                    lockedApps.add(appInfo)
                } else {
                    unlockedApps.add(appInfo)
                }
            }
        }

        override fun getItem(position: Int): AppInfo {
            // The locked rows come first and the unlocked rows follow. For example, with 3 locked
            // and 5 unlocked apps, position 4 maps to unlockedApps[1].
            val array = if (position < lockedApps.size) lockedApps else unlockedApps
            return array[if (position < lockedApps.size) position else position - lockedApps.size]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int = lockedApps.size + unlockedApps.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // 当没有convertView可重用时，创建新的ViewHolder
            if (view == null || view.tag == null || view.tag !is ViewHolder) {
                view = ResourceUtils.inflateLayout(mContext, R.layout.listview_lockapp)
                val holder = ViewHolder()
                holder.rootView = view.findViewById(R.id.lock_game_item_root)
                holder.rootView.setBackgroundResource(
                    R.drawable.app_list_item_selector_origin
                );
                // 获取子布局
                holder.rlListItem = view.findViewById(R.id.lock_rl_list_item)
                holder.nameApp = view.findViewById(R.id.tv_app_name)
                holder.imgApp = view.findViewById(R.id.iv_app_icon)
                holder.btnApp = view.findViewById(R.id.but_lockapp)
                holder.headerView = view.findViewById(R.id.lock_game_item_header_layout)
                holder.tvHeader = view.findViewById(R.id.lock_game_item_header)
                view.tag = holder
                bindView(position, holder)
            } else {
                val holder = view.tag as ViewHolder
                bindView(position, holder)
            }
            return view
        }


        private fun bindView(position: Int, holder: ViewHolder) {
            // 为View设置数据
            val item = getItem(position)
            val context = mContext
            IconLoader.loadItemIcon(context, item, holder.imgApp)
            // 设置标题
            val duplicationId: String = if (item.uid == 0) ""
            else "${item.uid + 1}"
            holder.nameApp.setText(
                String.format(
                    "%s%s",
                    item.appName,
                    duplicationId
                )
            )


            // The button image and the header are chosen by whether this item is in lockedApps,
            // which relies on AppInfo equality.
            val isLocked = lockedApps.contains(item);
            if (isLocked) {
                holder.btnApp.setBackgroundResource(R.drawable.lockapp_on);
                // The header shows only on the first row of each group, position 0 or position
                // lockedApps.size. Other rows must set it to GONE explicitly, because a recycled
                // view may still have it visible.
                if (position == 0) {
                    holder.headerView.setVisibility(View.VISIBLE)
                    holder.tvHeader.setText(
                        String.format(
                            "%s(%d)",
                            getString(R.string.lockapp_lock), lockedApps.size
                        )
                    )
                } else {
                    holder.headerView.visibility = View.GONE
                }
            } else {
                holder.btnApp.setBackgroundResource(R.drawable.lockapp_off);
                if (position == lockedApps.size) {
                    holder.headerView.setVisibility(View.VISIBLE)
                    holder.tvHeader.setText(
                        String.format("%s(%d)",
                            getString(R.string.lockapp_unlock), unlockedApps.size)
                    )
                } else {
                    holder.headerView.visibility = View.GONE
                }
            }
            // The listener captures isLocked as it was at bind time. This works because every
            // click regroups the list and rebinds the rows, which gives them fresh listeners.
            holder.rootView.setOnClickListener { onItemClick(isLocked, holder, item) }
        }

        private fun onItemClick(
            isLocked: Boolean,
            holder: ViewHolder,
            item: AppInfo,
        ) {
            // The button image flips at once for feedback. The regrouping that follows then moves
            // the item into the other section.
            if (isLocked) {
                holder.btnApp.setBackgroundResource(R.drawable.lockapp_off)
                LockAppManager.unlockApp(mContext, item)
            } else {
                holder.btnApp.setBackgroundResource(R.drawable.lockapp_on)
                LockAppManager.lockApp(mContext, item)
            }

            // The event records the new state, !isLocked, not the state before the tap.
            Analytics.instance.logEvent("da_click_security_lock"){
                buildClickParams(item, !isLocked)
            }

            // The stored list is regrouped with no argument, so every app's lock state is read
            // again before the rows are redrawn.
            setAppList()
            notifyDataSetChanged()
        }

        /**
         * Here isLocked means the state after the tap, which is sent as "on" or "off" under the
         * "switch" key.
         */
        private fun buildClickParams(item: AppInfo,isLocked:Boolean):Map<String,String>{
            return mapOf(
                "package_name" to item.packageName,
                "clone_name" to item.appName,
                "switch" to (if(isLocked)"on" else "off")
            )
        }
    }

    /**
     * ViewHolder
     */
    class ViewHolder {
        /**
         * getView fills each field once for every inflated row. Reading a field before it is
         * assigned throws because the fields are lateinit.
         */
        lateinit var rootView: View
        lateinit var headerView: View
        lateinit var tvHeader: TextView
        lateinit var rlListItem: View
        lateinit var nameApp: TextView
        lateinit var imgApp: ImageView
        lateinit var btnApp: Button
    }

}
