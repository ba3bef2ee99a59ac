/*
 * Full-screen ad callbacks, where implementers must supply the dismissal handler.
 */
package app.ads

/**
 * @Description: 全屏广告
 */
interface FullScreenAdListener : BaseAdListener, AdInteractionListener {
    fun onAdDismissed()
}
