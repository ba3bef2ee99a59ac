package com.galtenor.kxqp.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Background pool and main thread. Kotlin lambdas reach the Runnable parameters by SAM
 * conversion.
 */
object ThreadUtil {
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic fun execute(task: Runnable) = pool.execute(task)
    @JvmStatic fun runAsync(task: Runnable) = execute(task)
    @JvmStatic fun runInBackground(task: Runnable) = execute(task)
    @JvmStatic fun runOnBackground(task: Runnable) = execute(task)
    @JvmStatic fun runOnIo(task: Runnable) = execute(task)
    @JvmStatic fun runOnWorker(task: Runnable) = execute(task)

    /** Queued on the main thread, also when called there. */
    @JvmStatic fun post(task: Runnable) = main.post(task).let {}

    @JvmStatic fun runDelayed(task: Runnable, delayMs: Long) = main.postDelayed(task, delayMs).let {}

    /** At once on the main thread, else queued there. */
    @JvmStatic
    fun runOnMainThread(task: Runnable) = if (Looper.myLooper() == Looper.getMainLooper()) task.run() else post(task)

    @JvmStatic fun runOnMain(task: Runnable) = runOnMainThread(task)
    @JvmStatic fun runOnUi(task: Runnable) = runOnMainThread(task)
    @JvmStatic fun runOnUiThread(task: Runnable) = runOnMainThread(task)
}
