package com.galtenor.kxqp.util

import android.net.Uri
import java.util.Locale

/** The address of one of the app's web pages, asked for in the user's language. */
object WebUrlBuilder {
    @JvmStatic
    fun build(url: String): String {
        if (url.isEmpty()) return url
        return Uri.parse(url).buildUpon().appendQueryParameter("lang", Locale.getDefault().toLanguageTag()).build().toString()
    }
}
