package com.galtenor.kxqp.datastore

import app.prefs.DataStorePreferenceCache
import app.prefs.Preference
import observable.ValueObservable

/**
 * One [DataStore] value under each name its callers use, over an app/prefs [Preference] and its
 * setter. [renew] brings the value up to date; update() and refresh() run it. Observing needs an
 * observable preference (MemoryPreference, ObservableSharedPreference, LazyDefaultPreference).
 */
class StoreValue<T>(
    private val pref: Preference<T>,
    private val put: (T) -> Unit,
    private val renew: () -> Unit = {}
) {
    @set:JvmName("assign")
    var value: T
        get() = pref.value
        set(value) = put(value)

    fun get() = value
    fun set(value: T) = put(value)
    fun readValue() = value
    fun setValue(value: T) = put(value)
    fun load() = value
    fun save(value: T) = put(value)
    fun post(value: T) = put(value)
    fun update(value: T) = put(value)
    fun getBooleanSync() = value
    fun putBoolean(value: T) = put(value)
    fun isDefault() = pref.isDefault()
    fun update() = renew()
    fun refresh() = renew()

    @Suppress("UNCHECKED_CAST")
    private val observable get() = pref as ValueObservable<T>
    fun observe(observer: (T) -> Unit) = observable.observe(observer)
    fun addListener(observer: (T) -> Unit) = observable.observe(observer)
    fun removeObserver(observer: (T) -> Unit) = observable.removeObserver(observer)
}

/** A [DataStore] value kept in the androidx DataStore: read at once or suspending, written suspending. */
class CachedValue<T>(private val cache: DataStorePreferenceCache<T>) {
    fun get() = cache.getSync()
    suspend fun set(value: T) = cache.put(value)
    suspend fun read() = cache.read()
    suspend fun write(value: T) = cache.put(value)
}
