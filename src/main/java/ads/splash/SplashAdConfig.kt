/*
 * Picks one of four fixed tables of ad unit figures according to a country code. Each table maps
 * an ad unit ID to a map from splash placement name (splash_main, splash_app, splash_home,
 * splash_short) to a list of five Double values. getAdsForCountry upper-cases the code and checks
 * the Settings group lists in order, group 1 first, returning the table of the first group that
 * contains it. Codes found in no group get the group 4 table, so a caller always receives a
 * non-null table. The tables are built once, when the object is first accessed, and nothing in the
 * object changes them afterwards.
 */
package ads.splash

import settings.Settings

/**
 * As a singleton, the four tables are shared by every caller, and each call hands back one of
 * those same map instances.
 */
object SplashAdConfig {

    /**
     * Table for group 1 countries. All four tables have the same shape. IDs ending 1 to 3 carry
     * all four placements. IDs 4 and 5 carry only splash_main. IDs 6, 7 and 8 carry only
     * splash_app, splash_home and splash_short respectively. Looking up any other placement under
     * IDs 4 to 8 therefore gets null from the inner map.
     */
    private val group1Ads: Map<String, Map<String, List<Double>>> = mapOf(
        "ca-app-pub-0000000000000000/0000000001" to mapOf(
            "splash_main" to listOf(83.90, 54.41, 40.54, 37.55, 21.91),
            "splash_app" to listOf(61.25, 42.70, 30.09, 23.41, 25.21),
            "splash_home" to listOf(57.72, 23.10, 19.83, 23.62, 17.74),
            "splash_short" to listOf(34.93, 24.95, 25.50, 21.66, 15.94)
        ),
        "ca-app-pub-0000000000000000/0000000002" to mapOf(
            "splash_main" to listOf(34.22, 19.18, 13.48, 13.82, 8.39),
            "splash_app" to listOf(41.56, 20.29, 13.20, 12.14, 9.64),
            "splash_home" to listOf(57.72, 23.10, 19.83, 23.62, 17.74),
            "splash_short" to listOf(23.51, 9.66, 17.10, 8.76, 6.56)
        ),
        "ca-app-pub-0000000000000000/0000000003" to mapOf(
            "splash_main" to listOf(16.11, 8.33, 6.77, 6.05, 5.83),
            "splash_app" to listOf(24.50, 8.86, 6.99, 6.62, 7.16),
            "splash_home" to listOf(20.43, 9.35, 7.03, 11.79, 12.08),
            "splash_short" to listOf(13.03, 4.72, 4.69, 4.88, 4.63)
        ),
        "ca-app-pub-0000000000000000/0000000004" to mapOf(
            "splash_main" to listOf(40.19, 3.30, 1.88, 1.16, 1.20)
        ),
        "ca-app-pub-0000000000000000/0000000005" to mapOf(
            "splash_main" to listOf(39.74, 4.94, 2.82, 1.85, 1.80)
        ),
        "ca-app-pub-0000000000000000/0000000006" to mapOf(
            "splash_app" to listOf(1.83, 1.13, 0.96, 0.84, 0.71)
        ),
        "ca-app-pub-0000000000000000/0000000007" to mapOf(
            "splash_home" to listOf(3.08, 1.30, 1.19, 1.05, 0.79)
        ),
        "ca-app-pub-0000000000000000/0000000008" to mapOf(
            "splash_short" to listOf(3.24, 2.23, 2.11, 2.47, 1.66)
        )
    )

    /**
     * Group 2 table, with the same keys and list lengths as group1Ads; only the Double values
     * differ.
     */
    private val group2Ads: Map<String, Map<String, List<Double>>> = mapOf(
        "ca-app-pub-0000000000000000/0000000001" to mapOf(
                "splash_main" to listOf(22.86, 20.05, 20.10, 26.54, 21.58),
                "splash_app" to listOf(21.12, 20.63, 22.24, 22.65, 17.90),
                "splash_home" to listOf(20.90, 18.17, 15.34, 15.85, 16.63),
                "splash_short" to listOf(19.15, 17.24, 16.75, 16.84, 15.71)
            ),
            "ca-app-pub-0000000000000000/0000000002" to mapOf(
                "splash_main" to listOf(12.25, 9.93, 9.22, 8.56, 8.27),
                "splash_app" to listOf(13.44, 12.77, 13.02, 12.07, 10.57),
                "splash_home" to listOf(20.90, 18.17, 15.34, 15.85, 16.63),
                "splash_short" to listOf(12.52, 13.73, 10.86, 8.16, 7.50)
            ),
            "ca-app-pub-0000000000000000/0000000003" to mapOf(
                "splash_main" to listOf(7.51, 6.61, 5.64, 5.55, 4.86),
                "splash_app" to listOf(7.72, 6.70, 6.02, 5.86, 5.81),
                "splash_home" to listOf(6.91, 5.53, 5.18, 5.52, 5.40),
                "splash_short" to listOf(9.19, 5.84, 5.39, 5.28, 4.60)
            ),
            "ca-app-pub-0000000000000000/0000000004" to mapOf(
                "splash_main" to listOf(6.78, 2.59, 1.69, 1.39, 1.22)
            ),
            "ca-app-pub-0000000000000000/0000000005" to mapOf(
                "splash_main" to listOf(8.51, 2.68, 1.76, 1.38, 1.25)
            ),
            "ca-app-pub-0000000000000000/0000000006" to mapOf(
                "splash_app" to listOf(2.18, 1.56, 1.32, 1.22, 1.08)
            ),
            "ca-app-pub-0000000000000000/0000000007" to mapOf(
                "splash_home" to listOf(2.01, 1.41, 1.29, 1.18, 1.10)
            ),
            "ca-app-pub-0000000000000000/0000000008" to mapOf(
                "splash_short" to listOf(3.41, 2.44, 1.95, 1.56, 1.49)
            )
        )

    /**
     * Group 3 table, keyed identically to the other three.
     */
    private val group3Ads: Map<String, Map<String, List<Double>>> = mapOf(
        "ca-app-pub-0000000000000000/0000000001" to mapOf(
                "splash_main" to listOf(16.86, 16.68, 16.54, 15.00, 15.71),
                "splash_app" to listOf(16.80, 16.43, 17.32, 16.67, 14.61),
                "splash_home" to listOf(15.71, 14.28, 14.50, 15.57, 15.95),
                "splash_short" to listOf(16.81, 17.74, 19.19, 13.31, 13.96)
            ),
            "ca-app-pub-0000000000000000/0000000002" to mapOf(
                "splash_main" to listOf(9.52, 8.58, 7.84, 7.69, 8.50),
                "splash_app" to listOf(10.37, 9.94, 11.20, 10.28, 9.35),
                "splash_home" to listOf(15.71, 14.28, 14.50, 15.57, 15.95),
                "splash_short" to listOf(9.75, 9.57, 8.89, 7.96, 7.78)
            ),
            "ca-app-pub-0000000000000000/0000000003" to mapOf(
                "splash_main" to listOf(5.88, 5.35, 5.16, 5.17, 5.19),
                "splash_app" to listOf(6.27, 5.58, 5.67, 5.54, 5.50),
                "splash_home" to listOf(5.64, 5.12, 5.36, 4.45, 4.28),
                "splash_short" to listOf(6.91, 6.18, 6.11, 5.48, 6.18)
            ),
            "ca-app-pub-0000000000000000/0000000004" to mapOf(
                "splash_main" to listOf(2.90, 1.54, 1.21, 1.09, 1.00)
            ),
            "ca-app-pub-0000000000000000/0000000005" to mapOf(
                "splash_main" to listOf(4.19, 1.53, 1.20, 1.11, 1.03)
            ),
            "ca-app-pub-0000000000000000/0000000006" to mapOf(
                "splash_app" to listOf(1.62, 1.20, 1.00, 0.89, 0.84)
            ),
            "ca-app-pub-0000000000000000/0000000007" to mapOf(
                "splash_home" to listOf(1.39, 1.08, 0.94, 0.85, 0.81)
            ),
            "ca-app-pub-0000000000000000/0000000008" to mapOf(
                "splash_short" to listOf(1.64, 1.41, 1.32, 1.23, 1.23)
            )
        )

    /**
     * Group 4 table. Besides group 4 countries, it also serves every code that no group matches,
     * through the else branch below.
     */
    private val group4Ads: Map<String, Map<String, List<Double>>> = mapOf(
         "ca-app-pub-0000000000000000/0000000001" to mapOf(
                "splash_main" to listOf(14.71, 14.37, 14.19, 12.99, 15.17),
                "splash_app" to listOf(13.76, 13.18, 17.27, 18.35, 16.46),
                "splash_home" to listOf(13.78, 13.56, 15.79, 12.37, 15.75),
                "splash_short" to listOf(12.37, 13.50, 15.09, 13.06, 16.41)
            ),
            "ca-app-pub-0000000000000000/0000000002" to mapOf(
                "splash_main" to listOf(8.88, 8.69, 9.69, 7.36, 6.96),
                "splash_app" to listOf(9.52, 9.62, 9.13, 8.69, 7.78),
                "splash_home" to listOf(13.78, 13.56, 15.79, 12.37, 15.75),
                "splash_short" to listOf(8.46, 7.88, 9.80, 12.46, 8.62)
            ),
            "ca-app-pub-0000000000000000/0000000003" to mapOf(
                "splash_main" to listOf(5.47, 5.04, 5.28, 5.11, 4.88),
                "splash_app" to listOf(5.65, 5.55, 5.15, 4.95, 4.71),
                "splash_home" to listOf(5.24, 5.26, 5.14, 4.64, 4.34),
                "splash_short" to listOf(5.63, 5.45, 5.52, 5.39, 5.40)
            ),
            "ca-app-pub-0000000000000000/0000000004" to mapOf(
                "splash_main" to listOf(1.25, 0.75, 0.60, 0.53, 0.48)
            ),
            "ca-app-pub-0000000000000000/0000000005" to mapOf(
                "splash_main" to listOf(1.74, 0.72, 0.59, 0.53, 0.48)
            ),
            "ca-app-pub-0000000000000000/0000000006" to mapOf(
                "splash_app" to listOf(0.87, 0.62, 0.50, 0.43, 0.39)
            ),
            "ca-app-pub-0000000000000000/0000000007" to mapOf(
                "splash_home" to listOf(0.77, 0.63, 0.55, 0.51, 0.50)
            ),
            "ca-app-pub-0000000000000000/0000000008" to mapOf(
                "splash_short" to listOf(0.79, 0.71, 0.65, 0.61, 0.59)
            )
        )

    /**
     * Returns the whole table for the country's group; callers then index it by ad unit ID and
     * placement name.
     */
    fun getAdsForCountry(countryCode: String): Map<String, Map<String, List<Double>>> {
        // uppercase() is locale-independent, so "gb" and "Gb" both become "GB"; matching therefore
        // relies on the group lists holding upper-case codes.
        val code = countryCode.uppercase()
        // Branches are tried top to bottom and stop at the first hit. A code listed in two groups
        // gets the lower-numbered group's table, and the later group lists are not fetched at all.
        return when {
            code in Settings.group1Countries() -> group1Ads
            code in Settings.group2Countries() -> group2Ads
            code in Settings.group3Countries() -> group3Ads
            // Example: "xx" becomes "XX". If none of the four lists contains it, this branch fails
            // too, and the else branch returns group4Ads all the same.
            code in Settings.group4Countries() -> group4Ads
            else -> group4Ads
        }
    }
}
