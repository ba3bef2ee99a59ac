package settings

/** Price tier of a country (ISO code): T1 for the dearest markets down to T4; T3 and T4 get cheaper skus. */
object CountryTiers {
    private val tiers = mapOf(
        "T1" to setOf("US", "CA", "GB", "IE", "AU", "NZ", "DE", "AT", "CH", "FR", "BE", "NL", "LU", "SE", "NO", "DK", "FI", "IS", "JP", "KR", "SG", "HK", "TW", "IL", "AE", "QA", "KW"),
        "T2" to setOf("ES", "IT", "PT", "GR", "CY", "MT", "CZ", "SK", "SI", "PL", "HU", "EE", "LV", "LT", "HR", "SA", "BH", "OM", "CL", "UY", "MY"),
        "T3" to setOf("BR", "MX", "AR", "CO", "PE", "TR", "RU", "UA", "ZA", "TH", "CN", "RO", "BG", "RS", "KZ"),
    )

    fun fromCountry(country: String) = tiers.entries.firstOrNull { country.uppercase() in it.value }?.key ?: "T4"
}
