package com.galtenor.kxqp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import compat.registerReceiverCompat

class NetworkHelper {

    private var registered = false
    private var networkCount = 0

    fun startMonitoring(context: Context) {
        // Registers at most once per instance; later calls are ignored even when the broadcast
        // fallback was used.
        if (registered) return
        registered = true

        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // 统计可用网络数量：0 -> 1 视为网络恢复，1 -> 0 视为网络断开
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // With Wi-Fi and mobile both up the count is 2; losing Wi-Fi drops it to 1 and
                // reports nothing.
                if (networkCount == 0) {
                    notifyState(0)
                }
                networkCount++
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                if (networkCount == 1) {
                    notifyState(-1)
                }
                networkCount--
            }
        }
        try {
            connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
        } catch (e: Exception) {
            // If callback registration throws, the connectivity broadcast is used instead.
            registerBroadcastReceiver(context)
        }
    }

    private fun registerBroadcastReceiver(context: Context) {
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        context.registerReceiverCompat(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent?.let {
                    // The extra defaults to false, so a broadcast without it counts as connected.
                    onNetworkChanged(!it.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                }
            }
        }, filter)
    }

    private fun notifyState(state: Int) {
        when (state) {
            -1 -> onNetworkChanged(false)
            // Only -1 and 0 are mapped; any other value is ignored.
            0 -> onNetworkChanged(true)
            else -> {}
        }
    }

    companion object {

        /**
         * False until the first callback or broadcast arrives.
         */
        private var isNetworkConnected = false

        @get:JvmName("lazyInstance")
        private val instance: NetworkHelper by lazy {
            NetworkHelper()
        }

        fun getInstance(): NetworkHelper {
            return instance
        }


        /**
         * Companion member, so every NetworkHelper instance updates the same flag.
         */
        private var onNetworkChanged: (Boolean) -> Unit = { isNetworkAvailable ->
            log { "onNetworkChange isNetworkAvailable = $isNetworkAvailable" };
            isNetworkConnected = isNetworkAvailable
        }

        fun isNetworkConnected() = isNetworkConnected
    }
}
