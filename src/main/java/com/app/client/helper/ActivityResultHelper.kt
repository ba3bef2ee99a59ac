package com.app.client.helper

import android.content.Context
import android.content.Intent

/**
 * Hands a screen's activity results to the helper that started the screen for a result. Google
 * sign-in now returns through ForResultActivity, so no helper waits here any more.
 */
class ActivityResultHelper private constructor() {
    fun onActivityResult(requestCode: Int, data: Intent?) {}

    companion object {
        private val instance = ActivityResultHelper()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
