/*
 * Native ad callbacks, adding optional hooks for native and native-banner load results.
 */
package app.ads

import vast.model.AdEventInfo
import vast.model.NativeAdInfo

/**
 * @Description: NA广告
 */
interface NativeAdListener : BaseAdListener, AdInteractionListener {
    fun onNativeLoaded(nativeS: NativeAdInfo) {}
    fun onNativeBannerLoaded(nativeBannerInfo: AdEventInfo) {}
}
