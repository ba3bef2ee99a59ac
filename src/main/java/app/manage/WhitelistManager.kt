package app.manage

import android.content.Context

/** Packages let through the clone restrictions, kept comma-separated in prefs "whitelist"/"packages". */
class WhitelistManager private constructor() {
    fun getWhitelist(context: Context): Array<String> =
        context.getSharedPreferences("whitelist", Context.MODE_PRIVATE).getString("packages", "").orEmpty()
            .split(',').filter { it.isNotBlank() }.toTypedArray()

    companion object {
        private val instance = WhitelistManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
