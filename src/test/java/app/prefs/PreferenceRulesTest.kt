package app.prefs

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferenceRulesTest {

    /** A DataStore whose writes wait for [gate] and are recorded. */
    private class GatedStore : DataStore<Preferences> {
        val gate = CompletableDeferred<Unit>()
        val written = mutableListOf<String?>()
        override val data = MutableStateFlow(emptyPreferences())
        override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences {
            gate.await()
            return transform(data.value).also { data.value = it; written += it[KEY] }
        }
    }

    @Test
    fun cacheServesLatestPutAtOnceAndNeverPersistsAStaleOne() = runBlocking {
        val store = GatedStore()
        val cache = DataStorePreferenceCache(store, KEY, "none")
        // X holds the save lock; A and B then queue behind it, A with an older version than B.
        val jobs = listOf("X", "A", "B").map { launch { cache.put(it) } }
        yield()
        assertEquals("B", cache.read())
        assertEquals("B", cache.getSync())
        store.gate.complete(Unit)
        jobs.joinAll()
        assertEquals(listOf("X", "B"), store.written)
    }

    @Test
    fun sharedPreferencePersistsAndResetRemovesTheKey() {
        val app = RuntimeEnvironment.getApplication()
        SharedPreference(app, "f", "k", 5).setValue(7)
        assertEquals(7, SharedPreference(app, "f", "k", 5).value)
        val pref = SharedPreference(app, "f", "k", 5)
        pref.reset()
        assertEquals(5, pref.value)
        assertFalse(app.getSharedPreferences("f", 0).contains("k"))
    }

    @Test
    fun lazyDefaultAsksSupplierOnlyWhileValueIsDefault() {
        val supplied = mutableListOf(0, 3, 9)
        val pref = LazyDefaultPreference(0) { supplied.removeAt(0) }
        assertEquals(0, pref.value)
        assertEquals(3, pref.value)
        assertEquals(3, pref.value)
        assertEquals(listOf(9), supplied)
    }

    private companion object {
        val KEY = stringPreferencesKey("k")
    }
}
