package com.galtenor.kxqp.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.network.ApiClient
import com.galtenor.kxqp.model.SplashInfo
import com.galtenor.kxqp.ui.LocalSplashActivity
import common.CoroutineLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import splash.SplashAdConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The house splash, shown when no ad network filled a splash: the first of the app's own ads for the
 * place (activity/adlast) that can show now. An image shows at once; a video only once its file is
 * downloaded, so a new video downloads now and shows another time.
 */
object LocalSplashUtil {
    fun showSplash(activity: Activity, placeId: Int, onNext: () -> Unit, onCancel: () -> Unit) {
        CoroutineLauncher.launch {
            val ads = runCatching { ApiClient.primaryService.querySplashAd(JSONObject().put("place_id", placeId)) }
                .getOrNull()?.takeIf { it.isSuccess() }?.data.orEmpty()
            val ad = ads.firstOrNull { it.isImage || File(getVideoPath(activity, it)).exists() }
            withContext(Dispatchers.Main) {
                if (ad == null || DialogUtil.isActivityInvalid(activity)) onCancel()
                else activity.startActivity(IntentHelper.newIntent(activity, SplashAdConfig(ad, placeId, onNext)))
            }
            ads.filter { !it.isImage && !File(getVideoPath(activity, it)).exists() }.forEach { download(activity, it) }
        }
    }

    /** Where the video of [adInfo] is kept once downloaded. */
    fun getVideoPath(context: Context, adInfo: SplashInfo) =
        File(File(context.cacheDir, "splash"), "video_${adInfo.videoUrl.orEmpty().hashCode()}.mp4").path

    private suspend fun download(context: Context, adInfo: SplashInfo) = runCatching {
        val target = File(getVideoPath(context, adInfo))
        val part = File(target.path + ".part").apply { parentFile?.mkdirs() }
        ApiClient.primaryService.downloadUrl(adInfo.videoUrl!!).byteStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        part.renameTo(target)
    }

    /** Hands a config to LocalSplashActivity: the ad and place travel in the intent, the close callback waits here. */
    object IntentHelper {
        private const val EXTRA_ID = "splash_id"
        private const val EXTRA_AD = "splash_ad"
        private const val EXTRA_PLACE = "place_id"
        private val ids = AtomicInteger()
        private val closeCallbacks = ConcurrentHashMap<Int, () -> Unit>()

        fun newIntent(context: Context, config: SplashAdConfig): Intent {
            val id = ids.incrementAndGet()
            closeCallbacks[id] = config.closeCallback
            return Intent(context, LocalSplashActivity::class.java).putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_AD, JsonUtil.toJsonString(config.adInfo)).putExtra(EXTRA_PLACE, config.placeId)
        }

        fun getConfig(intent: Intent): SplashAdConfig? {
            val adInfo = JsonUtil.fromJson(intent.getStringExtra(EXTRA_AD), SplashInfo::class.java) ?: return null
            val onClose = closeCallbacks.remove(intent.getIntExtra(EXTRA_ID, -1)) ?: {}
            return SplashAdConfig(adInfo, intent.getIntExtra(EXTRA_PLACE, 0), onClose)
        }
    }
}
