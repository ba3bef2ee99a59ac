package com.galtenor.kxqp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A blank page that a flow takes over once it exists (AdManagerOfSplash's self-open splash page). */
class BlockActivityN : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val block = pending.remove(intent.getIntExtra(EXTRA_ID, -1)) ?: return finish()
        block(this)
    }

    companion object {
        private const val EXTRA_ID = "block_id"
        private val ids = AtomicInteger()
        private val pending = ConcurrentHashMap<Int, (ComponentActivity) -> Unit>()

        fun start(context: Context, block: (ComponentActivity) -> Unit) {
            val id = ids.incrementAndGet()
            pending[id] = block
            val intent = Intent(context, BlockActivityN::class.java).putExtra(EXTRA_ID, id)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
