/*
 * Banner ad callbacks, adding an optional hook that hands over the container view.
 */
package app.ads

import android.view.ViewGroup

/**
 * @Description: Banner广告
 */
interface BannerAdListener: BaseAdListener, AdInteractionListener {
     fun onContainerReady(viewGroup: ViewGroup) {}
}
