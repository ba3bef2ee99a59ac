package settings

/** The four country groups of the eCPM tables (ads.splash.SplashAdConfig), from the highest prices down. */
object Settings {
    fun group1Countries() = setOf("US", "CA", "GB", "AU", "NZ", "DE", "CH", "NO", "SE", "DK", "NL", "JP", "KR")
    fun group2Countries() = setOf("FR", "IT", "ES", "AT", "BE", "FI", "IE", "IL", "SG", "HK", "TW", "AE", "SA")
    fun group3Countries() = setOf("BR", "MX", "AR", "CL", "CO", "PL", "CZ", "PT", "GR", "TR", "RU", "ZA", "MY", "TH")
    fun group4Countries() = setOf("IN", "ID", "PH", "VN", "PK", "BD", "EG", "NG", "KE")
}
