/*
 * Holds a companion ad's size, media and click data; every field defaults to null or an empty
 * list.
 */
package vast.model

data class VastCompanionAd(
    var type: String? = null,
    var assetWidth: Int? = null,
    var assetHeight: Int? = null,
    var width: Int? = null,
    var height: Int? = null,
    var mediaUrl: String? = null,
    var clickUrl: String? = null,
    var clickTracking: MutableList<String> = ArrayList()
)
