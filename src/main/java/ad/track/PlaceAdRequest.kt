package ad.track

/** What an ad event records at a place: an [ad.event.AdEventType] or a [ad.event.CacheCheckStage]. */
interface PlaceAdRequest {
    val name: String
}
