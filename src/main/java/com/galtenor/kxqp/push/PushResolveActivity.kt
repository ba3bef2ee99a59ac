/*
 * Opens when a push notification is tapped or when startResolve is called. It reports the click
 * when from is 1 or 2, dispatches the push to its handler, and finishes at once. The intent built
 * by createResolveIntent carries only the source, the unique id and a timestamp, and onCreate
 * looks up the full PushData from that intent.
 */
package com.galtenor.kxqp.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galtenor.kxqp.push.model.PushData

class PushResolveActivity : Activity() {

    companion object {

        private const val EXTRA_PUSH_FORM = "zm_push_from"
        private const val EXTRA_PUSH_UNIQUE_ID = "push_unique_id"
        private const val EXTRA_TIMESTAMP = "timestamp"

        /**
         * A missing extra yields 0, which skips click reporting in onCreate.
         */
        fun getPushFrom(intent: Intent): Int {
            return intent.getIntExtra(EXTRA_PUSH_FORM, 0)
        }

        fun createResolveIntent(context: Context, data: PushData, from: Int): Intent {
            return Intent(context, PushResolveActivity::class.java).apply {
                putExtra(EXTRA_PUSH_FORM, from)
                putExtra(EXTRA_PUSH_UNIQUE_ID, data.getUniqueId())
                putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
                // NEW_TASK is needed because callers may start this activity from a non-Activity
                // context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        fun startResolve(context: Context, data: PushData, from: Int) {
            val intent = createResolveIntent(context, data, from)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pushData = PushData.findCachedFromIntent(intent)
        val from = getPushFrom(intent)
        if (from == 1 || from == 2) {
            PushNotifier.handleClick(this, pushData, from)
        }
        PushNotifier.dispatchResolve(this, pushData)
        // Finishes right after dispatch, so the activity does not stay on the back stack.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        PushData.findCachedFromIntent(intent)
    }
}
