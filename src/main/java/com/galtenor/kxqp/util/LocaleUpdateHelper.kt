/*
 * For cloned Chrome only, switches the app locale to US English when the device locale is Chinese
 * in China, using ClonedAppManager for the given uid.
 */
package com.galtenor.kxqp.util

import device.DeviceIdUtils
import java.util.Locale
import app.manage.ClonedAppManager

object LocaleUpdateHelper {
	fun updateChromeLocale(uid: Int, packageName: String) {
		// 系统语言为中文(中国)时，chrome 改为以 US 语言启动
		val startMessage = { "checkToUpdateLocale: uid = $uid packageName = $packageName" }
		if (packageName != "com.android.chrome") {
			return
		}

		val systemLocale = DeviceIdUtils.currentLocale()
		if (systemLocale != null) {
			val localeMessage = { "checkToUpdateLocale: locale = $systemLocale" }
			// Both codes are uppercased with Locale.ROOT, so the check ignores case and does not
			// depend on the default locale's casing rules.
			val countryCode = systemLocale.country.uppercase(Locale.ROOT)
			val languageCode = systemLocale.language.uppercase(Locale.ROOT)
			if (countryCode == "CN" && languageCode == "ZH") {
				// Any failure in the lookup or the locale change is swallowed; if queryPackageInfo
				// throws, setAppLocale is skipped. Locale.US gives the string en_US.
				runCatching {
					val pkgName: String = ClonedAppManager.getInstance().queryPackageInfo(uid, packageName)
					val en = Locale.US
					val localeStr = en.toString()
					val changeMessage = { "checkToUpdateLocale: $pkgName -> $localeStr" }
					ClonedAppManager.getInstance().setAppLocale(uid, packageName, localeStr)
				}
			}
		}
	}
}
