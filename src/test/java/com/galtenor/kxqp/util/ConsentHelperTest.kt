package com.galtenor.kxqp.util

import android.app.Activity
import android.app.Application
import com.galtenor.kxqp.datastore.DataStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentHelperTest {
    /** Consent gathered without a form error: stored as "ads may be requested" (2). */
    @Test
    fun gatheredConsentIsStored() {
        DataStore.init(RuntimeEnvironment.getApplication())
        DataStore.adsConsent().set(0)
        ConsentHelper.checkConsent(Robolectric.buildActivity(Activity::class.java).setup().get())
        ShadowLooper.idleMainLooper()
        assertEquals(2, DataStore.adsConsent().get())
    }
}
