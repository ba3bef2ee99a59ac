/*
 * Holds one ad's parsed fields, with mutable defaults so a parser can fill it step by step.
 */
package vast.model

import java.util.EnumMap

/**
 * trackEvents keeps at most one URL per TrackingEvent, ordered by enum declaration.
 */
data class VastAd(
    var id: String? = null,
    var adSystem: String? = null,
    var adTitle: String? = null,
    var impressTracking: MutableList<String> = ArrayList(),
    var vastVideoAd: VastVideoAd = VastVideoAd(),
    var vastCompanionAd: VastCompanionAd = VastCompanionAd(),
    var price: Double = 0.0,
    var trackEvents: EnumMap<TrackingEvent, String> = EnumMap(
        TrackingEvent::class.java
    )
)
