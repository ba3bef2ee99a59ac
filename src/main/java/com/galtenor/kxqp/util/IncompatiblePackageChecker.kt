/*
 * Works out the incompatible-package list for one cloned app, identified by uid and package name,
 * and writes it to ClonedAppManager only when it differs from the list already stored. The list
 * joins a fixed per-package table, built on first use, with the entries for each package in
 * externalPackages that is installed on the device. For an installed external package, a
 * "__EXTERNAL__:"-prefixed entry is always added, and the bare name is added only when the cloned
 * package is not in the MicroG list.
 */
package com.galtenor.kxqp.util

import android.content.Context
import common.ListUtil
import app.manage.ClonedAppManager

object IncompatiblePackageChecker {

    /**
     * Kotlin's lazy builds the table once, on first lookup, and its default mode synchronizes that
     * first build.
     */
    private val incompatibleMapLazy =
        lazy {
            buildIncompatibleMap()
        }
    private val externalPackages = listOf(
        "com.google.android.gms",
        "com.android.vending",
    )

    private fun buildIncompatibleMap(): Map<String, List<String>> {
        return mapOf(
            "com.ss.android.ugc.trill.go" to listOf(
                "__EXTERNAL__:com.ss.android.ugc.trill",
                "__EXTERNAL__:com.zhiliaoapp.musically",
            ),
            "com.zhiliaoapp.musically.go" to listOf(
                "__EXTERNAL__:com.ss.android.ugc.trill",
                "__EXTERNAL__:com.zhiliaoapp.musically",
            ),
        )
    }

    /**
     * 检测不兼容应用
     */
    @JvmStatic
    fun updateIncompatiblePackages(context: Context, uid: Int, packageName: String) {
        // An empty package name returns without reading or writing the stored list.
        if (packageName.isEmpty()) {
            return
        }
        val configured = getIncompatibleMap()[packageName]
        // Starts from this package's table entry, if it has one, as a mutable copy that the loop
        // below extends.
        val newIncompatiblePackageList = ListUtil.nonNull(configured).toMutableList()
        val isInMicroG = MicroGPackageFilter.isInMicroGList(packageName)

        // Example: with both external packages installed and a package not in the MicroG list,
        // four entries are added, two prefixed and two bare. For a package in the MicroG list,
        // only the two prefixed entries are added.
        for (externalPackage in externalPackages) {
            if (ApkParser.isPackageInstalled(context, externalPackage)) {
                newIncompatiblePackageList.add("__EXTERNAL__:" + externalPackage)
                if (!isInMicroG) {
                    newIncompatiblePackageList.add(externalPackage)
                }
            }
        }
        // An empty result is passed as null rather than an empty array.
        val newIncompatiblePackages = if (newIncompatiblePackageList.isEmpty()) null else newIncompatiblePackageList.toTypedArray()
        setIncompatiblePackages(uid, packageName, newIncompatiblePackages)
    }

    private fun getIncompatibleMap() = incompatibleMapLazy.value

    private fun setIncompatiblePackages(
        clonedUid: Int,
        clonedPackageName: String,
        newIncompatiblePackages: Array<String>?,
    ) {
        try {
            val currIncompatiblePackages: Array<String>? = ClonedAppManager.getInstance().getIncompatiblePackages(clonedUid, clonedPackageName)
            val incompatibleLog = {
                buildIncompatibleLog(
                    clonedUid,
                    clonedPackageName,
                    currIncompatiblePackages,
                    newIncompatiblePackages,
                )
            }
            // Kotlin's contentEquals on nullable arrays treats two nulls as equal, so an unchanged
            // result, including null against null, skips the write.
            if (!newIncompatiblePackages.contentEquals(currIncompatiblePackages)) {
                val result: Boolean =
                    ClonedAppManager.getInstance().setIncompatiblePackages(clonedUid, clonedPackageName, newIncompatiblePackages)
                "checkIncompatiblePackage: update result = $result"
            }
        } catch (e: Exception) {
            // Exceptions from ClonedAppManager are printed and not rethrown, so callers never see
            // a failure.
            e.printStackTrace()
        }
    }

    private fun buildIncompatibleLog(
        clonedUid: Int,
        clonedPackageName: String,
        currIncompatiblePackages: Array<String>?,
        newIncompatiblePackages: Array<String>?,
    ): String {
        // contentToString renders a null array as "null".
        val current = currIncompatiblePackages.contentToString()
        val newContent = newIncompatiblePackages.contentToString()
        return "setIncompatiblePackage: uid = " + clonedUid + " packageName = " + clonedPackageName +
            " currIncompatiblePackages = " + current + " newIncompatiblePackages = " + newContent
    }
}
