package platform

/** The networks whose paid values feed the price learning: AdMob (9). */
object PlatformChecker {
    fun isAllowed(platform: Int) = platform == 9
}
