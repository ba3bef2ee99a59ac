package com.galtenor.kxqp

import android.app.Activity
import android.os.Bundle
import app.analytics.AppLauncher

/**
 * Opened by a launcher shortcut that GameShortcutManager.addShortcut made: starts the clone the
 * shortcut names (extras gamelib = package, user = user id, savePath = apk path), then closes.
 */
class ShortCutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra("gamelib")
        if (pkg != null) {
            AppLauncher.getInstance().launch(this, AppLauncher.Builder().setUid(intent.getIntExtra("user", 0))
                .setPackageName(pkg).setPath(intent.getStringExtra("savePath").orEmpty()))
        }
        finish()
    }
}
