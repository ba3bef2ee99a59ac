package pricing

/** The bid price worked out for an ad (0 = none) and the two figures it came from. */
data class PriceResult(val price: Double, val configPrice: Double?, val newestPrice: Double?)
