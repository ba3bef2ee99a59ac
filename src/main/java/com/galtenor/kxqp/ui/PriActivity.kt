package com.galtenor.kxqp.ui

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.manage.AppInfo
import com.brabezo.home.grid.AppGridAdapter
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.DisplayUtil
import download.DownloadManager

/**
 * The private space, opened through the lock screen: the clones moved into it, in the grid's
 * private mode, with the add entry that moves more clones in.
 */
class PriActivity : BaseActivity() {
    private lateinit var adapter: AppGridAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = AppGridAdapter(this).apply {
            privateMode = true
            setShowAddButton(true)
            setShowRecommendList(false)
            setVipItemShown(false)
        }
        val list = RecyclerView(this)
        // the long-press menu shows over the view of this id
        list.id = R.id.full_layout
        list.layoutManager = GridLayoutManager(this, DisplayUtil.columnCount())
        list.adapter = adapter
        setContentView(list)
    }

    override fun onResume() {
        super.onResume()
        adapter.onAppsLoaded(getPrivateApps(this))
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.unregister()
    }

    companion object {
        private const val PREFS = "private_space"
        private const val KEY_APPS = "apps"

        private fun keyOf(app: AppInfo) = "${app.uid}:${app.packageName}"

        private fun stored(context: Context): Set<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_APPS, emptySet()) ?: emptySet()

        @JvmStatic
        fun isInPrivateSpace(context: Context, app: AppInfo): Boolean = keyOf(app) in stored(context)

        @JvmStatic
        fun moveToPrivateSpace(context: Context, app: AppInfo) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_APPS, stored(context) + keyOf(app)).apply()
        }

        /** The clones in the private space, in the order of the clone list. */
        @JvmStatic
        fun getPrivateApps(context: Context): List<AppInfo> =
            DownloadManager.getInstance(context).getMDownloadedAppList(-1, 0).filter { isInPrivateSpace(context, it) }
    }
}
