package com.brabezo.home.grid

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import app.analytics.AppEditState
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.NotificationCenterActivity
import com.galtenor.kxqp.ui.PriActivity
import app.analytics.VersionManager
import com.galtenor.kxqp.util.ActivityIconUtil
import com.galtenor.kxqp.util.DisplayUtil
import com.galtenor.kxqp.util.FilePathUtil
import com.galtenor.kxqp.util.OpTutorialGuide
import com.galtenor.kxqp.util.RewardUtil
import download.DownloadManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The home grid: the cloned apps and the entries around them, hosted by MainActivity. */
class HomeFragment : Fragment() {
    lateinit var mContext: Context
    lateinit var mActivity: Activity
    lateinit var mView: View
    lateinit var mAppAdapter: AppGridAdapter
    private lateinit var recyclerView: RecyclerView

    /** The clone list changed (added, deleted, renamed) or the move entry was chosen: the grid reads it again. */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = loadApps()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mActivity = requireActivity()
        mContext = mActivity
        mView = inflater.inflate(R.layout.fragment_home, container, false)
        recyclerView = mView.findViewById(R.id.rv_apps)
        recyclerView.layoutManager = GridLayoutManager(mContext, DisplayUtil.columnCount())
        mAppAdapter = AppGridAdapter(mContext)
        mAppAdapter.setShowAddButton(true)
        mAppAdapter.showPrivacyButton = true
        recyclerView.adapter = mAppAdapter
        ItemTouchHelper(MoveCallback()).attachToRecyclerView(recyclerView)
        ContextCompat.registerReceiver(mContext, updateReceiver, IntentFilter(FilePathUtil.getUpdateAction(mContext))
            .apply { addAction("${mContext.packageName}.action.switch.button") }, ContextCompat.RECEIVER_NOT_EXPORTED)
        mView.findViewById<View>(R.id.tv_incognito_new).visibility =
            if (incognitoPrefs().getBoolean("entry_clicked", false)) View.GONE else View.VISIBLE
        mView.findViewById<View>(R.id.ll_incognito).setOnClickListener(IncognitoClickListener(Ref.LongRef(), 500, this))
        mView.findViewById<View>(R.id.tv_lock_apps).setOnClickListener { startActivity(Intent(mContext, LockAppActivity::class.java)) }
        mView.findViewById<View>(R.id.tv_notification_center).setOnClickListener { startActivity(Intent(mContext, NotificationCenterActivity::class.java)) }
        mView.findViewById<View>(R.id.tv_setting).setOnClickListener { startActivity(Intent(mContext, MoreSettingActivity::class.java)) }
        // a closed VIP pay dialog may lead to the reward offer
        lifecycleScope.launch(block = ObservePayDialogSuspendLambda(this))
        return mView
    }

    override fun onResume() {
        super.onResume()
        loadApps()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mContext.unregisterReceiver(updateReceiver)
        // the adapter stops following the delete mode
        mAppAdapter.unregister()
    }

    /** The clones of the home grid: every clone in the list but those moved into the private space. */
    private fun loadApps() {
        val apps = DownloadManager.getInstance(mContext).getMDownloadedAppList(-1, 0)
            .filterNot { PriActivity.isInPrivateSpace(mContext, it) }
        lifecycleScope.launch(block = AppListUpdateSuspendLambda(this, apps))
        // the reward, activity and VIP tiles around the clones
        lifecycleScope.launch(block = UpdateActivityIconSuspendLambda(this, RewardUtil.isRewardAvailable(mContext, 1),
            true, ActivityIconUtil.getActivityList(mContext), false))
    }

    /** The tutorial guide over the suggested apps or the add cell, once the grid is laid out. */
    fun showGuideIfNeeded() {
        if (!::mAppAdapter.isInitialized) return
        val addCell = (0 until recyclerView.childCount).map(recyclerView::getChildAt)
            .firstOrNull { it.tag is AppGridAdapter.AddHolder }
        OpTutorialGuide.showGuideIfNeeded(mActivity, recyclerView, mAppAdapter, addCell)
    }

    /**
     * Re-ordering by drag, once the long-press menu's move entry has put the grid in move mode:
     * the adapter moves the clone in its list; the drop writes that order to the clone list
     * (the private space's clones after it) and ends move mode.
     */
    private inner class MoveCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (AppEditState.getEditAppIndex() != -1 && viewHolder is AppGridAdapter.UseHolder) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
            } else 0

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            if (target !is AppGridAdapter.UseHolder) return false
            mAppAdapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            mAppAdapter.notifyItemMoved(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                mAppAdapter.dimItemAt(viewHolder.bindingAdapterPosition)
                mAppAdapter.onDragStarted()
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            mAppAdapter.resetItemAlpha()
            mAppAdapter.onDragEnded()
            VersionManager.getInstance().init(mContext)
                .rewriteAppList(mAppAdapter.getAppList() + PriActivity.getPrivateApps(mContext), 0)
            AppEditState.setEditAppIndex(-1)
            mAppAdapter.notifyDataSetChanged()
        }
    }

    private fun incognitoPrefs() = mContext.getSharedPreferences("incognito_entry", Context.MODE_PRIVATE)

    /** The incognito entry was opened: its "new" badge goes for good. */
    fun clickIncognitoEntry() {
        incognitoPrefs().edit().putBoolean("entry_clicked", true).apply()
        mView.findViewById<View>(R.id.tv_incognito_new).visibility = View.GONE
    }

    /** Re-reads the clones after an app was added (MainActivity calls this on each focus change). */
    fun refreshAfterAddApp() {
        if (!::mAppAdapter.isInitialized) return
        loadApps()
    }
}
