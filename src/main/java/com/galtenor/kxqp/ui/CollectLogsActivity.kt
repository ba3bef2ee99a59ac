package com.galtenor.kxqp.ui

import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.TextView
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity
import com.galtenor.kxqp.util.FileUploadUtil
import prefs.SharedPrefsUtil
import java.io.File

/**
 * Log collection: "turn on" starts collecting, "turn off and upload" writes this app's log (from
 * when collecting started) to a file and uploads it (FileUploadUtil's debug upload).
 */
class CollectLogsActivity : BaseActivity() {
    private lateinit var action: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_logs)
        findViewById<TextView>(R.id.tv_title).setText(R.string.collect_logs_title)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        action = findViewById(R.id.tv_action)
        action.setOnClickListener { if (isCollecting()) stopAndUpload() else start() }
        showState()
    }

    private fun isCollecting() = SharedPrefsUtil.getLong(this, PREFS, KEY_START, 0L) != 0L

    private fun showState() = action.setText(if (isCollecting()) R.string.collect_logs_off_and_upload else R.string.collect_logs_turn_on)

    private fun start() {
        SharedPrefsUtil.putLong(this, PREFS, KEY_START, System.currentTimeMillis())
        showState()
    }

    private fun stopAndUpload() {
        val startTime = SharedPrefsUtil.getLong(this, PREFS, KEY_START, 0L)
        SharedPrefsUtil.putLong(this, PREFS, KEY_START, 0L)
        showState()
        val file = writeLog(startTime)
        FileUploadUtil.uploadDebugFile(file.path, {
            runOnUiThread { ToastUtil.show(this, R.string.setting_success) }
        }, {
            runOnUiThread { ToastUtil.show(this, R.string.setting_error) }
        })
    }

    /** The device, the app version and this process's log lines since [startTime]. */
    private fun writeLog(startTime: Long): File {
        val file = File(cacheDir, "logs/debug_${System.currentTimeMillis()}.txt")
        file.parentFile?.mkdirs()
        val header = "device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT} " +
            "version=${packageManager.getPackageInfo(packageName, 0).versionName} since=$startTime\n"
        val log = runCatching {
            val since = java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS", java.util.Locale.US).format(startTime)
            val process = ProcessBuilder("logcat", "-d", "-v", "time", "-T", since, "--pid=${Process.myPid()}")
                .redirectErrorStream(true).start()
            try {
                process.inputStream.bufferedReader().use { it.readText() }
            } finally {
                process.destroy()
            }
        }.getOrDefault("")
        file.writeText(header + log)
        return file
    }

    companion object {
        private const val PREFS = "collect_logs"
        private const val KEY_START = "start_time"
    }
}
