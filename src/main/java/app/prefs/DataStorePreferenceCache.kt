/*
 * Keeps an in-memory copy of one DataStore key, so that getSync and later reads skip the store.
 * The put method updates the cache and increments a version under the lock before writing. The
 * read method notes the version before loading. If a put lands in the meantime, read returns the
 * newer cached value instead of the loaded one. Writes are serialized through the mutex, and a
 * write whose version is no longer the latest is dropped.
 */
package app.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import coroutines.CoroutineUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 缓存 DataStore 中单个偏好键的值，并提供挂起与同步读取接口。
 */
class DataStorePreferenceCache<T>(
    private val dataStore: DataStore<Preferences>,
    private val key: Preferences.Key<T>,
    private val defaultValue: T
) {
    @Volatile
    private var cachedValue: T? = null
    private var version: Long = 0
    private val mutex = Mutex()
    private val lock = Any()
    private val flowDelegate = lazy {
        dataStore.data
            .map { prefs -> prefs[key] ?: defaultValue }
    }

    /**
     * 以 Flow 形式暴露该键的值，未设置时返回默认值。
     */
    fun asFlow(): Flow<T> = flowDelegate.value

    /**
     * 写入值：先更新缓存并递增版本号，再持久化到 DataStore。
     */
    suspend fun put(value: T) {
        saveValue(value, nextVersion(value))
    }

    /**
     * 读取值，优先返回缓存，否则获取一次 Flow 的第一项并缓存。
     */
    suspend fun read(): T {
        cachedValue?.let { return it }
        val startedVersion: Long
        synchronized(lock) {
            cachedValue?.let { return it }
            startedVersion = version
        }
        val loaded = asFlow().first()
        return synchronized(lock) {
            // Example: read notes version 0 and starts loading, then put(5) sets version 1 and
            // caches 5. The loaded value is discarded and 5 is returned.
            if (version != startedVersion) checkNotNull(cachedValue)
            else cachedValue ?: loaded.also { cachedValue = it }
        }
    }

    /**
     * 读取当前缓存值；若尚未缓存则同步等待 [read] 的结果。
     */
    fun getSync(): T {
        cachedValue?.let { return it }
        return CoroutineUtil.runSync { read() }
    }

    private fun nextVersion(value: T): Long = synchronized(lock) {
        cachedValue = value
        ++version
    }

    // 仅当期间没有更新的写入时才持久化
    private suspend fun saveValue(value: T, currentVersion: Long) {
        mutex.withLock {
            // If put(a) and put(b) queue up, put(a) sees version 2 rather than 1 and skips its
            // write, so the store is not left holding the older value.
            val shouldSave = synchronized(lock) { version == currentVersion }
            if (shouldSave) {
                dataStore.edit { mutablePrefs ->
                    mutablePrefs[key] = value
                }
            }
        }
    }
}
