/*
 * Manages a launcher disguise built from two parts: a four-digit password and the choice between
 * two launcher activity aliases. The alias choice is made by setting component enabled states
 * through PackageManager. Support is gated by AbTestHelper flags, and in one mode it needs
 * markCloned to have recorded a clone first. The disguise counts as active only when the
 * calculator alias is enabled and a non-empty password is stored; syncDisguise repairs the case
 * where the alias is on but the password is empty. The password and the clone flag live in the
 * "calculator_disguise" preferences file, and the component state lives in the package manager, so
 * the two must change together.
 */
package app.disguise

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import analytics.Analytics
import app.manage.ToastUtil
import prefs.SharedPrefsUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.AbTestHelper
import com.galtenor.kxqp.util.LogUtil

object CalculatorDisguise {
    private const val PREFS_NAME = "calculator_disguise"
    private const val KEY_PASSWORD = "password"
    private const val KEY_HAS_CLONED = "has_cloned"
    private const val ALIAS_CALCULATOR = "com.galtenor.kxqp.ui.LauncherAliasCalculator"
    private const val ALIAS_DEFAULT = "com.galtenor.kxqp.ui.LauncherAliasDefault"
    private const val START_ACTIVITY = "com.galtenor.kxqp.ui.StartActivity"

    @JvmStatic
    fun isDisguiseSupported(context: Context): Boolean {
        // With no flag enabled the feature is off; in Fs2Only mode it turns on only after a clone
        // has been recorded; in any other enabled mode it is on.
        if (!AbTestHelper.isFsAnyEnabled()) return false
        if (AbTestHelper.isFs2Only()) return hasCloned(context)
        return true
    }

    @JvmStatic
    fun hasCloned(context: Context): Boolean {
        return SharedPrefsUtil.getBoolean(context, PREFS_NAME, KEY_HAS_CLONED, false)
    }

    @JvmStatic
    fun markCloned(context: Context) {
        // Returns early when the flag is already set, so repeated calls write nothing.
        if (hasCloned(context)) return
        SharedPrefsUtil.putBoolean(context, PREFS_NAME, KEY_HAS_CLONED, true)
    }

    fun isDisguiseActive(context: Context): Boolean {
        if (!isDisguiseSupported(context)) return false
        return isCalculatorEnabled(context) && getPassword(context).isNotEmpty()
    }

    @JvmStatic
    fun hasNoPassword(context: Context): Boolean {
        // Unlike isDisguiseActive, this ignores the AbTestHelper gates and checks only the alias
        // state and the password.
        return isCalculatorEnabled(context) && getPassword(context).isEmpty()
    }

    @JvmStatic
    fun syncDisguise(context: Context): Boolean {
        // Returns true only when it switched back to the default icon. Component and preference
        // calls use the application context when one is available.
        val appContext = context.applicationContext ?: context
        return when {
            hasNoPassword(appContext) -> {
                // Calculator alias is on but no password is stored: bring back the default launcher icon.
                hideCalculatorLauncher(appContext)
                true
            }
            // Same test as isDisguiseActive but without the support gate, so the calculator state
            // is re-applied even when the feature flags are off.
            isCalculatorEnabled(appContext) && getPassword(appContext).isNotEmpty() -> {
                // Disguise is active: re-apply the calculator launcher state.
                showCalculatorLauncher(appContext)
                false
            }
            else -> false
        }
    }

    fun getPassword(context: Context): String {
        // An empty string stands for "no password", both when none was ever saved and after
        // clearPassword.
        return SharedPrefsUtil.getString(context, PREFS_NAME, KEY_PASSWORD, "")
    }

    /**
     * Steps run in order: gate, trim and validate, save the password, swap the aliases, show a
     * toast, then close the activity stack. For example, " 1234 " is saved as "1234", while "12a4"
     * returns false with nothing changed.
     */
    fun enableIncognito(activity: Activity, password: String): Boolean {
        if (!isDisguiseSupported(activity)) return false
        val trimmed = password.trim()
        if (!isValidPassword(trimmed)) return false
        Analytics.logEvent("da_incognito_enable_success")
        savePassword(activity, trimmed)
        setLauncherDisguised(activity, true)
        ToastUtil.show(activity, R.string.incognito_mode_enabled_toast)
        // finishAffinity closes every activity in this task after the icon switch.
        activity.finishAffinity()
        return true
    }

    fun disableIncognito(activity: Activity): Boolean {
        if (!isDisguiseSupported(activity)) return false
        // No password check happens here; the stored password is cleared before the default alias
        // comes back.
        clearPassword(activity)
        setLauncherDisguised(activity, false)
        Analytics.logEvent("da_incognito_disable")
        return true
    }

    fun changePassword(context: Context, newPassword: String): Boolean {
        // Changing the password is allowed only while the disguise is active, so the alias state
        // is never touched here.
        if (!isDisguiseSupported(context) || !isDisguiseActive(context)) return false
        val trimmed = newPassword.trim()
        if (!isValidPassword(trimmed)) return false
        savePassword(context, trimmed)
        Analytics.logEvent("da_incognito_change_pwd")
        return true
    }

    fun isValidPassword(password: String): Boolean {
        // Exactly four digits after trimming: "0420" passes, while "042" and "04a0" fail.
        return password.length == 4 && password.all { it.isDigit() }
    }

    fun checkPassword(context: Context, input: String): Boolean {
        // Empty input, or an empty stored password, never matches, so a cleared password can't be
        // unlocked with blank input.
        if (input.isEmpty()) return false
        val stored = getPassword(context)
        return stored.isNotEmpty() && input == stored
    }

    fun isCalculatorEnabled(context: Context): Boolean {
        // With defaultEnabled false, an alias still in its manifest default state is treated as
        // disabled.
        return isComponentEnabled(context, ALIAS_CALCULATOR, false)
    }

    /**
     * The entry activity is enabled first, and the calculator alias is enabled before the default
     * alias is disabled, so one launcher alias stays enabled between the two calls.
     */
    private fun showCalculatorLauncher(context: Context) {
        enableStartActivity(context, PackageManager.DONT_KILL_APP)
        setComponentEnabled(context, ALIAS_CALCULATOR, true, PackageManager.DONT_KILL_APP, false)
        setComponentEnabled(context, ALIAS_DEFAULT, false, PackageManager.DONT_KILL_APP, true)
    }

    private fun hideCalculatorLauncher(context: Context) {
        enableStartActivity(context, PackageManager.DONT_KILL_APP)
        setComponentEnabled(context, ALIAS_CALCULATOR, false, PackageManager.DONT_KILL_APP, false)
        // Passing 0 here instead of DONT_KILL_APP lets the system stop the app's process when this
        // state changes.
        setComponentEnabled(context, ALIAS_DEFAULT, true, 0, true)
    }

    private fun enableStartActivity(context: Context, flags: Int) {
        setComponentEnabled(context, START_ACTIVITY, true, flags, true)
    }

    private fun setLauncherDisguised(context: Context, disguised: Boolean) {
        enableStartActivity(context, PackageManager.DONT_KILL_APP)
        if (disguised) {
            setComponentEnabled(context, ALIAS_CALCULATOR, true, PackageManager.DONT_KILL_APP, false)
            setComponentEnabled(context, ALIAS_DEFAULT, false, PackageManager.DONT_KILL_APP, true)
        } else {
            // Leaving the disguise mirrors entering it: the default alias is enabled before the
            // calculator alias is disabled.
            setComponentEnabled(context, ALIAS_DEFAULT, true, PackageManager.DONT_KILL_APP, true)
            setComponentEnabled(context, ALIAS_CALCULATOR, false, PackageManager.DONT_KILL_APP, false)
        }
        "setLauncherDisguised: disguised = $disguised"
    }

    /**
     * A call is skipped when the component already has the requested explicit state, or is in
     * DEFAULT state and the request matches defaultEnabled. For example, enabling ALIAS_DEFAULT
     * while it is in DEFAULT state with defaultEnabled true makes no call. Exceptions are logged
     * and swallowed, so callers get no signal that a change failed.
     */
    private fun setComponentEnabled(context: Context, className: String, enabled: Boolean, flags: Int, defaultEnabled: Boolean) {
        try {
            val pm = context.packageManager
            val componentName = ComponentName(context, className)
            val newState = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            val current = pm.getComponentEnabledSetting(componentName)
            if (current == newState) return
            if (current == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && enabled == defaultEnabled) return
            pm.setComponentEnabledSetting(componentName, newState, flags)
        } catch (e: Exception) {
            LogUtil.e("CalculatorDisguise", "setComponentEnabled failed: $className enabled=$enabled", e)
        }
    }

    private fun savePassword(context: Context, password: String) {
        // commit writes synchronously; if getPreferences returns null, nothing is saved and no
        // error is raised.
        SharedPrefsUtil.getPreferences(context, PREFS_NAME)?.edit()?.putString(KEY_PASSWORD, password)?.commit()
    }

    private fun clearPassword(context: Context) {
        // The key is set to an empty string rather than removed, and getPassword reads both the
        // same way.
        SharedPrefsUtil.getPreferences(context, PREFS_NAME)?.edit()?.putString(KEY_PASSWORD, "")?.commit()
    }

    private fun isComponentEnabled(context: Context, className: String, defaultEnabled: Boolean): Boolean {
        return try {
            val pm = context.packageManager
            val componentName = ComponentName(context, className)
            // Only explicit ENABLED and DISABLED states are read directly; any other state falls
            // back to defaultEnabled, and an exception reads as false.
            when (pm.getComponentEnabledSetting(componentName)) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
                else -> defaultEnabled
            }
        } catch (e: Exception) {
            false
        }
    }
}
