package com.galtenor.kxqp.util

import android.app.Application
import android.content.Context
import app.network.ApiClient
import channel.ChannelInfo
import common.CoroutineLauncher
import org.json.JSONObject

/**
 * The start-up config (`spcapp/app`): asks the server, keeps the last answer in the "app_config"
 * preferences and hands the config to the listener. With no answer the saved config is handed on.
 */
object ConfigManager {
    private var listener: ((JSONObject) -> Unit)? = null

    fun setListener(l: (JSONObject) -> Unit) {
        listener = l
    }

    fun init(app: Application) {
        val sp = app.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        CoroutineLauncher.launch {
            val text = runCatching {
                val body = JSONObject().put("pkg", app.packageName).put("ver", ChannelInfo.getVersionCode(app))
                ApiClient.primaryService.queryAppConfig(body.toString())
            }.getOrNull()
            val config = text?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (config != null) sp.edit().putString("config", text).apply()
            val used = config ?: runCatching { JSONObject(sp.getString("config", "{}")!!) }.getOrDefault(JSONObject())
            listener?.invoke(used)
        }
    }
}
