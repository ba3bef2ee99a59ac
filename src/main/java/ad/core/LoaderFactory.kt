package ad.core

/** Makes the native loaders of a network. */
interface LoaderFactory {
    fun createLoader(): AdLoader? = null
}
