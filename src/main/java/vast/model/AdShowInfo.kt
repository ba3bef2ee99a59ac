package vast.model

/** An impression: the network's answer and the id it gave the shown ad ("" when none). */
class AdShowInfo(val source: Any?, val adId: String = "") {
    fun showId() = adId
    fun version() = adId

    override fun toString() = "AdShowInfo($source, $adId)"
}
