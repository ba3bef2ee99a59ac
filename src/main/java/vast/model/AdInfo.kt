package vast.model

/** A loaded ad: the adapter that holds it (shown later through the AdConfig) and the network's answer. */
class AdInfo(val adapter: Any, val source: Any?) {
    override fun toString() = "AdInfo(${adapter.javaClass.simpleName}, $source)"
}
