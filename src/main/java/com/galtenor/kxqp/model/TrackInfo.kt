package com.galtenor.kxqp.model

/** Ids and attribution of this install, reported when any of them changes. */
data class TrackInfo(
    var googleAdId: String?,
    var fid: String?,
    var advertisingId: String?,
    var mediaSource: String?,
    var campaign: String?,
    var adSet: String?,
    var channel: String?,
    var referrer: String?,
)
