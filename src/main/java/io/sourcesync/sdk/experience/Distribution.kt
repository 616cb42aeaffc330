/*
 * Serializable distribution record with a nullable id, an optional name, and a free-form JSON
 * settings object.
 */
package io.sourcesync.sdk.experience

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Distribution (
    val id: String?,
    val name:String? = null,
    val settings: JsonObject? = null
)
