package ad.core

import android.content.Context

/**
 * One ad network's SDK: it is readied once ([init]), then makes a fresh ad object per load. A network
 * without a kind of ad answers null for it, and the managers take their no-ad branch.
 */
interface SdkFactory : LoaderFactory, BannerFactory {
    fun init(context: Context, onReady: () -> Unit)
    /** Free networks need no init time in the reports. */
    fun isFreeAd() = false
    fun adFactory(): AdFactory? = null
    fun rewardAd(): SdkAd? = null
}
