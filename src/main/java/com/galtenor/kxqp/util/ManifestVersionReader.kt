/*
 * Reads an integer from an installed APK's manifest: the android:value of the first property
 * element whose android:name is REQUIRE_SECURE_ENV. The object's init resolves hidden framework
 * methods by reflection, once. Below API 28 it resolves AssetManager.addAssetPath; from API 28 it
 * resolves ApkAssets.loadFromPath and openXml. readManifestVersionsCode opens a parser over
 * AndroidManifest.xml at publicSourceDir with those methods. A missing method, any exception, an
 * absent property or a non-numeric value yields 0.
 */
package com.galtenor.kxqp.util

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.XmlResourceParser
import android.os.Build
import org.xmlpull.v1.XmlPullParser
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.starProjectedType
import kotlin.reflect.full.staticFunctions
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.isAccessible

object ManifestVersionReader {

    /**
     * These are filled once by init for the running SDK level; the branch not taken leaves its
     * fields null.
     */
    private var apkAssetsClass: KClass<*>? = null
    private var loadFromPathMethod: KFunction<*>? = null
    private var openXmlMethod: KFunction<*>? = null
    private var addAssetPathMethod: KFunction<*>? = null

    init {
        try {
            if (Build.VERSION.SDK_INT < 28) {
                // This prefers the one-argument overload whose parameter is a String, else any
                // one-argument overload of that name; isAccessible permits calling the non-public
                // method.
                addAssetPathMethod = AssetManager::class.memberFunctions
                    .filter { it.name == "addAssetPath" && it.valueParameters.size == 1 }
                    .let { funs ->
                        funs.firstOrNull { it.valueParameters[0].type.isSubtypeOf(String::class.starProjectedType) }
                            ?: funs.firstOrNull()
                    }
                    ?.apply { isAccessible = true }

                "addAssetPath = $addAssetPathMethod "
            } else {
                // Class.forName throws if the class is absent; the catch below then leaves all
                // three API 28 fields null.
                apkAssetsClass = Class.forName("android.content.res.ApkAssets").kotlin

                loadFromPathMethod = apkAssetsClass
                    ?.staticFunctions
                    ?.filter { it.name == "loadFromPath" && it.valueParameters.size == 1 }
                    ?.let { funs ->
                        funs.firstOrNull { it.valueParameters[0].type.isSubtypeOf(String::class.starProjectedType) }
                            ?: funs.firstOrNull()
                    }
                    ?.apply { isAccessible = true }

                openXmlMethod = apkAssetsClass
                    ?.memberFunctions
                    ?.filter { it.name == "openXml" && it.valueParameters.size == 1 }
                    ?.let { funs ->
                        funs.firstOrNull { it.valueParameters[0].type.isSubtypeOf(String::class.starProjectedType) }
                            ?: funs.firstOrNull()
                    }
                    ?.apply { isAccessible = true }

                "clazz = $apkAssetsClass loadFromPath = $loadFromPathMethod openXml = $openXmlMethod "
            }
        } catch (throwable: Throwable) {
            // Any reflection error ends init without rethrowing; fields set before the error keep
            // their values and the rest stay null.
            Result.failure<Unit>(throwable)
        }
    }

    @SuppressLint("Recycle")
    fun readManifestVersionsCode(applicationInfo: ApplicationInfo): Int {
        try {
            val parser = when {
                // P is API 28, the same split init uses, so the fields read here are the ones init
                // tried to fill.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    // loadFromPath is static, so call gets only the path; openXml then gets the
                    // ApkAssets instance as its receiver. A null method makes the parser null, and
                    // the result is 0.
                    val apkAssets = loadFromPathMethod?.call(applicationInfo.publicSourceDir)

                    openXmlMethod?.call(apkAssets, "AndroidManifest.xml")
                        ?.let { it as XmlResourceParser }
                }

                else -> {
                    val assetManager = AssetManager::class.java.newInstance()
                    try {
                        // If addAssetPath was not resolved, the cookie is null and the Int cast
                        // throws, which the outer catch turns into 0.
                        val cookie = addAssetPathMethod?.call(assetManager, applicationInfo.publicSourceDir)
                        assetManager.openXmlResourceParser(cookie as Int, "AndroidManifest.xml")
                    } finally {
                        // The parser keeps its own reference, so the native assets go when it closes.
                        assetManager.close()
                    }
                }
            } ?: return 0
            parser.use {
                // An absent property yields "", and toInt on it throws, so the result is 0; a
                // value of "1" gives 1.
                return it.readSecureEnvProperty().toInt()
            }
        } catch (throwable: Throwable) {
            return 0
        }
    }

    private fun XmlResourceParser.readSecureEnvProperty(): String {
        use {
            // 应用清单的默认命名空间。
            val namespace = "http://schemas.android.com/apk/res/android"

            // 保存 XML 属性名称和值。
            val screenshotPropertyName = "name"
            val screenshotPropertyValue = "value"
            // The walk visits every element in the tree, so a property tag at any depth can match.
            var type = next()
            while (type != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && name == "property") {
                    val propertyName = getAttributeValue(namespace, screenshotPropertyName)
                    val propertyValue = getAttributeValue(namespace, screenshotPropertyValue)

                    // The first property named REQUIRE_SECURE_ENV ends the search; if it has no
                    // android:value, "" is returned.
                    if ("REQUIRE_SECURE_ENV" == propertyName) return propertyValue ?: return ""
                }
                type = next()
            }
        }
        return ""
    }
}
