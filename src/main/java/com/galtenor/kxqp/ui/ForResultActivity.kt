package com.galtenor.kxqp.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/** Starts a request's intent for a result, hands the result to the request's callback and finishes. */
class ForResultActivity : ComponentActivity() {
    class Request(val intent: Intent, val callback: (ActivityResult) -> Unit)

    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pending?.callback?.invoke(result)
        pending = null
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = pending ?: return finish()
        if (savedInstanceState == null) launcher.launch(request.intent)
    }

    companion object {
        private var pending: Request? = null

        fun launch(context: Context, request: Request) {
            pending = request
            context.startActivity(Intent(context, ForResultActivity::class.java))
        }
    }
}
