package ad

import ad.reward.AdManagerOfSplash
import ad.reward.NativeAdManager
import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.galtenor.kxqp.ads.view.NativeBanner

/** Puts a native banner of the ad framework into a container (ad place [placeId]); ad-free users get none. */
object AdLoader {
    @JvmStatic
    fun loadAd(context: Context, placeId: Int, container: ViewGroup?) {
        val activity = context as? Activity ?: return
        if (container == null || AdManagerOfSplash.isAdBlocked(context)) return
        val banner = NativeBanner(context)
        container.removeAllViews()
        container.addView(banner)
        NativeAdManager.fetchNative(activity, banner, placeId)
    }
}
