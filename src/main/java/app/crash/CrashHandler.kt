/*
 * Handles uncaught exceptions for the whole process by reporting the crash to a service and then
 * killing the process. install stores the application context and the current default handler,
 * then registers the singleton. When the watch is enabled, a repeating coroutine also puts the
 * singleton back if another handler replaces it. On a crash, uncaughtException reads the current
 * game APK path from shared preferences and builds a package-and-version tag. It sends that tag
 * and the throwable to SmtServService, then terminates.
 */
package app.crash

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import com.galtenor.kxqp.util.ApkAbiProbe
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.SmtServService
import common.CoroutineLauncher
import common.ValueUtils
import java.io.File
import kotlinx.coroutines.Job

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    companion object {
        private const val TAG = "CrashHandler"

        /**
         * This is the single shared instance, created on first access; the private constructor
         * makes it the only way to get one.
         */
        val instance by lazy { CrashHandler() }

        /**
         * The flag lives in the companion so that a second crash on any thread during reporting
         * returns at once; it is never reset, because the process is killed afterwards.
         */
        private var handlingCrash: Boolean = false
    }

    /**
     * Holds the default handler found at install, or the one that later replaced this handler;
     * here it only decides whether exitProcess is also called.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * This context is needed to read preferences and start the service; while it is null,
     * uncaughtException returns without doing anything.
     */
    private var appContext: Context? = null

    fun install(context: Context) {
        // Keeping the application context, rather than the one passed in, avoids holding a
        // short-lived component such as an Activity.
        appContext = context.applicationContext ?: context
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        if(DialogUtil.isHandlerWatchEnabled()){
            runCatching {
                // Re-register periodically if another handler replaced this one; stop after 10 checks in a row find it still set
                var job: Job? = null
                // Checks start after 5000 and repeat every 5000, in whatever unit launchRepeating
                // uses; job is declared before this call so the block can cancel its own
                // coroutine.
                job = CoroutineLauncher.launchRepeating(5000, 5000) {
                    val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                    "init: defaultUncaughtExceptionHandler = $defaultUncaughtExceptionHandler"
                    // Another handler has taken over, so the code remembers it, restarts the
                    // streak count and reinstalls this handler.
                    if (defaultUncaughtExceptionHandler != this@CrashHandler) {
                        errorCount = 0
                        defaultHandler = defaultUncaughtExceptionHandler
                        Thread.setDefaultUncaughtExceptionHandler(this@CrashHandler)
                    } else {
                        errorCount++
                        if (errorCount >= 10) {
                            job?.cancel()
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts consecutive checks that found this handler still installed; only the watch coroutine
     * touches it.
     */
    private var errorCount = 0

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        val ctx = appContext ?: return
        if (handlingCrash) return
        // The flag is set before any reporting work, so a throw below that reaches this handler
        // again is ignored.
        handlingCrash = true
        try {
            Log.e(TAG, "uncaughtException(): ex = $ex")
            ex.printStackTrace()

            // MODE_MULTI_PROCESS asks for a fresh read, so a value written by another process can
            // be seen.
            val sp = ctx.getSharedPreferences("gameInfo", Context.MODE_PRIVATE or Context.MODE_MULTI_PROCESS)
            val currentApk = sp.getString("currentGamePath", null)
            // An existing APK with package a.b and version 2.1 gives "a.b_2.1"; missing fields
            // fall back to the "none" and "0" passed to orDefault, and a null, empty or absent
            // path gives "none_0".
            val apkInfo = if (!currentApk.isNullOrEmpty() && File(currentApk).exists()) {
                val packageInfo = ApkAbiProbe.getApkPackageInfo(ctx, currentApk)
                val packageName = ValueUtils.orDefault(packageInfo?.packageName, "none")
                val version = ValueUtils.orDefault(packageInfo?.versionName, "0")
                "${packageName}_${version}"
            } else {
                "none_0"
            }
            Log.e(TAG, "uncaughtException(): apkInfo = $apkInfo")

            // The explicit component sends the intent to SmtServService, and the Throwable travels
            // as a Serializable extra next to the tag.
            val intent = Intent("com.galtenor.multiaccount.action.appcrash").apply {
                component = ComponentName(ctx, SmtServService::class.java)
                putExtra("pkg", apkInfo)
                putExtra("exception", ex)
            }
            ctx.startService(intent)

            // Both branches kill the current process; when no previous handler was saved,
            // exitProcess(0) is also called.
            if (defaultHandler != null) {
                Process.killProcess(Process.myPid())
            } else {
                Process.killProcess(Process.myPid())
                kotlin.system.exitProcess(0)
            }
        } catch (e: Exception) {
            // If reporting throws, the error is printed and the process is still killed.
            e.printStackTrace()
            Process.killProcess(Process.myPid())
        }
    }
}
