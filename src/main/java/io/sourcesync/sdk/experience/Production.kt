/*
 * Holds a production's id, optional name and untyped JSON settings for serialization; decoded JSON
 * must include the id key.
 */
package io.sourcesync.sdk.experience

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Production(
    val id: String?,
    val name: String? = null,
    val settings: JsonObject? = null
)
