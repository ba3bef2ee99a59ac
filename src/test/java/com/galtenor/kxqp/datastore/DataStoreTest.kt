package com.galtenor.kxqp.datastore

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreTest {

    @Test
    fun persistedValuesSurviveReInitWhileProcessStateStartsAnew() {
        val app = RuntimeEnvironment.getApplication()
        DataStore.init(app)
        DataStore.privacyAgreed().set(true)
        DataStore.launchCount.value = DataStore.launchCount.value + 1
        DataStore.editMode.value = true

        DataStore.init(app)
        assertTrue(DataStore.privacyAgreed.value)
        assertEquals(1, DataStore.launchCount.value)
        assertFalse(DataStore.deleteState().value)
    }
}
