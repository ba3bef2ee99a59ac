package adcheck

/** The places whose ad prices are learnt (the full-screen splash places with eCPM tables). */
object AdShowChecker {
    fun isEnabled(showPlaceId: Int) = showPlaceId in setOf(1, 2, 3, 8, 13)
}
