package app.prefs

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.galtenor.kxqp.datastore.DataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The VIP values kept in the androidx DataStore file "vip_status", and the pay dialog's close events. */
object VipStatusFlow {
    private val store by lazy { PreferenceDataStoreFactory.create { DataStore.appContext().preferencesDataStoreFile("vip_status") } }
    private val payDialogClose = MutableSharedFlow<Int>()
    /** Set once a clone has been launched successfully. */
    val statusCache by lazy { DataStorePreferenceCache(store, booleanPreferencesKey("clone_launched"), false) }
    private val currentSku by lazy { SkuCache(DataStorePreferenceCache(store, stringPreferencesKey("current_sku"), "")) }

    fun <T> observe(key: Preferences.Key<T>): Flow<T?> = store.data.map { it[key] }

    suspend fun <T> get(key: Preferences.Key<T>, default: T): T = observe(key).first() ?: default

    suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    /** The type of each pay dialog the user closed. */
    fun getPayDialogCloseFlow() = payDialogClose

    /** The product id of the user's current subscription ("" for none). */
    fun currentSkuCache() = currentSku

    class SkuCache(private val cache: DataStorePreferenceCache<String>) {
        suspend fun put(productId: String) = cache.put(productId)

        fun current() = cache.getSync()
    }
}
