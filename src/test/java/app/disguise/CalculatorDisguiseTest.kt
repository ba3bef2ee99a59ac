package app.disguise

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brabezo.home.grid.HomeFragment
import com.brabezo.home.grid.IncognitoClickListener
import com.brabezo.home.grid.MainActivity
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.disguise.CalculatorActivity
import com.galtenor.kxqp.disguise.IncognitoModeActivity
import com.galtenor.kxqp.disguise.IncognitoPasswordActivity
import com.galtenor.kxqp.disguise.IncognitoToolsActivity
import com.galtenor.kxqp.platforms.DownloadListReceiver
import com.galtenor.kxqp.platforms.installApp
import com.galtenor.kxqp.top.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.jvm.internal.Ref

/** The disguise from the home screen: turned on with a PIN, the calculator it shows, turned off. */
@RunWith(RobolectricTestRunner::class)
class CalculatorDisguiseTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun offerDisguise() {
        DataStore.abGroups.setValue(setOf("fs1"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    /** The activity class the launcher opens (an alias resolves to its target). */
    private fun launcherActivity(): Class<*> {
        val info = app.packageManager.resolveActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, 0)!!.activityInfo
        return Class.forName(info.targetActivity ?: info.name)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> next(cls: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Types [pin] in the password screen; returns its result code. */
    private fun enterPin(mode: IncognitoModeActivity, pin: String, confirm: Boolean): Int {
        val intent = shadowOf(mode).nextStartedActivityForResult.intent
        val password = Robolectric.buildActivity(IncognitoPasswordActivity::class.java, intent).setup().get()
        password.findViewById<EditText>(R.id.et_incognito_pin).setText(pin)
        idle()
        if (confirm) ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_incognito_remember_confirm).performClick()
        idle()
        val code = shadowOf(password).resultCode
        shadowOf(mode).receiveResult(intent, code, null)
        idle()
        return code
    }

    private fun openModeScreen(home: MainActivity): IncognitoModeActivity {
        idle()
        val fragment = home.supportFragmentManager.findFragmentById(R.id.mainactivity) as HomeFragment
        IncognitoClickListener(Ref.LongRef(), 300L, fragment).onClick(null)
        next(IncognitoToolsActivity::class.java).click(R.id.rl_tools_incognito)
        return next(IncognitoModeActivity::class.java)
    }

    @Test
    fun pinTurnsLauncherIntoCalculatorThatOpensHomeAndTurningOffRestoresIt() {
        assertEquals(MainActivity::class.java, launcherActivity())
        // On: the home screen's incognito entry -> tools -> mode -> set PIN 1234 and confirm.
        @Suppress("UNCHECKED_CAST")
        val mode = openModeScreen(Robolectric.buildActivity(launcherActivity() as Class<MainActivity>).setup().get())
        mode.click(R.id.btn_incognito_enable)
        enterPin(mode, "1234", confirm = true)
        assertTrue(CalculatorDisguise.isDisguiseActive(app))
        assertEquals(CalculatorActivity::class.java, launcherActivity())

        // The launcher now shows a working calculator.
        shadowOf(app).clearNextStartedActivities()
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        idle()
        val expression = calc.findViewById<TextView>(R.id.tv_calc_expression)
        fun keys(vararg ids: Int) = ids.forEach { calc.click(it) }
        keys(R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_add, R.id.btn_calc_3, R.id.btn_calc_mul, R.id.btn_calc_4, R.id.btn_calc_eq)
        assertEquals("24", expression.text.toString())
        // 7÷0 gives "Error", which the calculator never shows: the input is cleared.
        keys(R.id.btn_calc_c, R.id.btn_calc_7, R.id.btn_calc_div, R.id.btn_calc_0, R.id.btn_calc_eq)
        assertEquals("", expression.text.toString())
        // A wrong PIN is just a number; the PIN opens the home screen as its last digit is typed.
        keys(R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_5)
        assertNull(shadowOf(app).nextStartedActivity)
        keys(R.id.btn_calc_c, R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4)
        val home = next(MainActivity::class.java)
        assertTrue(calc.isFinishing)

        // Off, from that home screen: the mode screen asks for the PIN first, then disable + OK.
        val mode2 = openModeScreen(home)
        assertEquals(Activity.RESULT_OK, enterPin(mode2, "1234", confirm = false))
        mode2.click(R.id.btn_incognito_disable)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_incognito_tips_ok).performClick()
        idle()
        assertFalse(CalculatorDisguise.isDisguiseActive(app))
        assertEquals(MainActivity::class.java, launcherActivity())
    }

    @Test
    fun deletingBackToATrailingOperatorClearsThePreview() {
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        val preview = calc.findViewById<TextView>(R.id.tv_calc_result)
        listOf(R.id.btn_calc_1, R.id.btn_calc_add, R.id.btn_calc_2).forEach { calc.click(it) }
        assertEquals("3", preview.text.toString())
        calc.click(R.id.btn_calc_del)
        assertEquals("", preview.text.toString())
    }

    @Test
    fun disguiseRules() {
        // Offered only to the fs test groups; fs2 alone only once a clone was made.
        DataStore.abGroups.setValue(emptySet())
        assertFalse(CalculatorDisguise.isDisguiseSupported(app))
        DataStore.abGroups.setValue(setOf("fs2"))
        assertFalse(CalculatorDisguise.isDisguiseSupported(app))
        app.installApp("com.test.alpha", "Alpha")
        assertTrue(DownloadListReceiver.addClone(app, "com.test.alpha", 0, null))
        assertTrue(CalculatorDisguise.isDisguiseSupported(app))
        // PINs are exactly 4 digits; nothing matches while none is stored, and no change without one.
        assertEquals(listOf(true, false, false), listOf("1234", "123", "12a4").map(CalculatorDisguise::isValidPassword))
        assertFalse(CalculatorDisguise.checkPassword(app, "1234"))
        assertFalse(CalculatorDisguise.changePassword(app, "5678"))
        assertFalse(CalculatorDisguise.isDisguiseActive(app))
    }
}
