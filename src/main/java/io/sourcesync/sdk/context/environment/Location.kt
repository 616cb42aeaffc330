/*
 * Carries an optional place; every field defaults to null.
 */
package io.sourcesync.sdk.context.environment

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their null defaults.
 */
@Serializable
data class Location(
    val lat: Double? = null,
    val lon: Double? = null,
    val zip:String? = null,
    val city:String? = null
)
