package adcheck

/** A usable bid price, or 0 for none. */
object PriceValidator {
    fun isValidPrice(price: Double) = if (price.isFinite() && price > 0) price else 0.0
}
