package com.galtenor.kxqp.util

/** Tells the app directories (named after a package) under Android/data from the other entries. */
object AppDirValidator {
    private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    fun isValid(name: String): Boolean = PACKAGE_NAME.matches(name)
}
