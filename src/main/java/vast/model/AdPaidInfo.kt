package vast.model

/** The revenue one impression earned, in the app's unit (see AdMobPriceUtil). */
class AdPaidInfo(var value: Double) {
    val paidValue get() = value
    fun revenue() = value
    fun price() = value
    fun setRevenue(revenue: Double) {
        value = revenue
    }

    override fun toString() = "AdPaidInfo($value)"
}
