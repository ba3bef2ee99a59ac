package callback

/** Hands back one result (ads.AdHandler's price of a loaded ad). */
fun interface ResultCallback<T> {
    fun onResult(result: T)
}
