package com.galtenor.kxqp

import android.app.Activity
import android.os.Bundle
import com.galtenor.kxqp.util.AppLauncher
import com.galtenor.kxqp.util.StartAnimationDialog
import download.DownloadManager

/**
 * Opened by a launcher shortcut that GameShortcutManager.addShortcut made: starts the clone the
 * shortcut names (extras gamelib = package, user = user id, arm64) through the app's launch path
 * (lock, splash gate, launch animation), which closes this shell when it stops early.
 */
class ShortCutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra("gamelib")
        if (pkg == null) {
            finish()
            return
        }
        AppLauncher.launchShortcut(this, DownloadManager.getInstance(this)
            .createAppInfo(intent.getIntExtra("user", 0), pkg, intent.getBooleanExtra("arm64", false)))
    }

    override fun onStop() {
        super.onStop()
        // the clone (or the lock screen) is in front: the shell and its launch dialog go
        StartAnimationDialog.getInstance().dismissDialog()
        if (!isFinishing) finish()
    }
}
