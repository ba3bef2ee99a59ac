package com.galtenor.kxqp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Starts [Request.intent] for a result from any context and hands the result to the request's
 * callback, then closes. Requests wait in a map keyed by an id carried in the intent.
 */
class ForResultActivity : ComponentActivity() {

    fun interface Callback {
        fun onResult(result: ActivityResult)
    }

    class Request(val intent: Intent, val callback: Callback)

    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        request?.callback?.onResult(result)
        requests.remove(intent.getIntExtra(EXTRA_ID, -1))
        finish()
    }
    private var request: Request? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request = requests[intent.getIntExtra(EXTRA_ID, -1)]
        val pending = request ?: return finish()
        if (savedInstanceState == null) launcher.launch(pending.intent)
    }

    companion object {
        private const val EXTRA_ID = "request_id"
        private val requests = HashMap<Int, Request>()
        private var nextId = 0

        @JvmStatic
        fun start(context: Context, request: Request) {
            val id = nextId++
            requests[id] = request
            val intent = Intent(context, ForResultActivity::class.java).putExtra(EXTRA_ID, id)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun launch(context: Context, request: Request) = start(context, request)
    }
}
