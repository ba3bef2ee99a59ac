package placement

/** The place an ads.AdHandler fills. */
class AdPlacement(val placeId: Int)
