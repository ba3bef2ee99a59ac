/*
 * Builds a new refer=home parameter map for analytics on each call.
 */
package com.brabezo.home.grid

internal object ReferParamsProvider : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = mapOf("refer" to "home")
}
