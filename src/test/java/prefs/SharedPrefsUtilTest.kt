package prefs

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedPrefsUtilTest {
    @Test
    fun valuesAreKeptPerFileAndKey() {
        val context = RuntimeEnvironment.getApplication()
        SharedPrefsUtil.putString(context, "pay_config", "price_month", "1.99")
        SharedPrefsUtil.put(context, "pay_config", "count", 5L)
        assertEquals("1.99", SharedPrefsUtil.getString(context, "pay_config", "price_month", ""))
        assertEquals("", SharedPrefsUtil.getString(context, "other", "price_month", ""))
        assertEquals(5L, SharedPrefsUtil.get(context, "pay_config", "count", 0L))

        SharedPrefsUtil.clear(context, "pay_config", "price_month")
        assertEquals("none", SharedPrefsUtil.getString(context, "pay_config", "price_month", "none"))
        assertEquals(5L, SharedPrefsUtil.getLong(context, "pay_config", "count", 0L))
    }
}
