package ad.reward

/** The full-screen places (splash on start, on a clone's launch, on the shortcut, on home): their funnel is reported and they use the cache pool. */
object AdPlaceRules {
    private val fullScreenPlaces = setOf(1, 2, 3, 8, 13)

    fun shouldReport(placeId: Int) = placeId in fullScreenPlaces
    fun isPlaceEnabled(placeId: Int) = placeId in fullScreenPlaces
}

typealias PlaceRules = AdPlaceRules
