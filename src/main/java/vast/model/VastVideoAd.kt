/*
 * Holds a video ad's media-file attributes and click URLs. Nullable fields start unset, while
 * duration defaults to zero.
 */
package vast.model

data class VastVideoAd(
    var type: String? = null,
    var width: Int? = null,
    var height: Int? = null,
    var delivery: String? = null,
    var bitrate: Int? = null,
    var maintainAspectRatio: Boolean? = null,
    var scalable: Boolean? = null,
    var mediaUrl: String? = null,
    var duration: Int = 0,
    var clickUrl: String? = null,
    var clickTrackingUrl: MutableList<String> = ArrayList()
)
