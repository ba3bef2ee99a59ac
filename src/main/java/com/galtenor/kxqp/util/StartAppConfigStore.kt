package com.galtenor.kxqp.util

import android.content.Context
import com.galtenor.kxqp.model.StartAppConfigBean
import com.google.gson.Gson
import prefs.SharedPrefsUtil

/**
 * The per-package start config from the server (UserAppReporter.fetchStartAppConfig) and the
 * usage record kept against it.
 */
object StartAppConfigStore {
    private const val FILE = "global_config_from_server"
    private const val KEY_USED = "start_app_config_used"

    @Volatile
    private var config: StartAppConfigBean? = null

    /** The saved usage record; an empty one when none was saved or it cannot be read. */
    @JvmStatic
    fun getUsedConfig(context: Context): StartAppConfigBean {
        val json = SharedPrefsUtil.getString(context, FILE, KEY_USED, "")
        return runCatching { Gson().fromJson(json, StartAppConfigBean::class.java) }.getOrNull() ?: StartAppConfigBean()
    }

    @JvmStatic
    fun saveUsedConfig(context: Context, bean: StartAppConfigBean) {
        SharedPrefsUtil.putString(context, FILE, KEY_USED, Gson().toJson(bean))
    }

    /** The config in force for this process (the raw response is kept in prefs by the caller). */
    @JvmStatic
    fun saveConfig(bean: StartAppConfigBean?) {
        config = bean
    }
}
