/*
 * Declares start, resume, stop and removal entry points keyed by package name, alongside two
 * private maps from package name to Long.
 */
package com.galtenor.kxqp.util

object PackageUsageTracker {

	private var launchTimes = mutableMapOf<String, Long>()
	private var usageTimes = mutableMapOf<String, Long>()


	fun onPackageStop(packageName: String) {
	}

	fun onPackageStart(packageName: String) {
	}

	fun onPackageResume(packageName: String) {

	}

	fun onPackageRemoved(packageName: String) {

	}
}
