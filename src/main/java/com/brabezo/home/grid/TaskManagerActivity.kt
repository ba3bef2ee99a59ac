package com.brabezo.home.grid

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AppLauncher
import app.manage.AppInfo
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.IconLoader
import download.DownloadManager

/** Memory clean-up: the clones running now, the free memory, and a button that stops them. */
class TaskManagerActivity : BaseActivity() {
    private val tasks = ArrayList<AppInfo>()
    private lateinit var list: RecyclerView
    private lateinit var empty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_manager)
        findViewById<TextView>(R.id.tv_title).setText(R.string.task_manager_name)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        list = findViewById(R.id.rv_tasks)
        empty = findViewById(R.id.tv_empty)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = TaskAdapter()
        findViewById<View>(R.id.tv_finish).setOnClickListener { stopAll() }
        tasks.addAll(runningClones())
        showState()
    }

    private val activityManager get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** The clones (of every user id) whose package has a process running. */
    private fun runningClones(): List<AppInfo> {
        val running = activityManager.runningAppProcesses.orEmpty().flatMap { it.pkgList.orEmpty().toList() }.toSet()
        return (0..AppLauncher.getMaxUid(this))
            .flatMap { DownloadManager.getInstance(this).getMDownloadedAppList(-1, it) }
            .filter { it.packageName in running }
    }

    private fun stopAll() {
        tasks.forEach { activityManager.killBackgroundProcesses(it.packageName) }
        tasks.clear()
        showState()
    }

    private fun showState() {
        val memory = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        findViewById<TextView>(R.id.tv_memory).text =
            "${getString(R.string.task_os_memory)}: ${Formatter.formatFileSize(this, memory.availMem)}"
        list.adapter?.notifyDataSetChanged()
        list.visibility = if (tasks.isEmpty()) View.GONE else View.VISIBLE
        empty.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class TaskAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = tasks.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listview_no_notice_app, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val app = tasks[position]
            holder.itemView.findViewById<TextView>(R.id.tv_app_name).text = app.appName
            IconLoader.loadItemIcon(this@TaskManagerActivity, app, holder.itemView.findViewById<ImageView>(R.id.iv_app_icon))
            holder.itemView.findViewById<View>(R.id.switch_btn).visibility = View.GONE
        }
    }
}
