/*
 * Holds an optional time window plus JSON settings; omitted settings become an empty object, while
 * an omitted `when` stays null.
 */
package io.sourcesync.sdk.shared.activation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Instance(
    val `when`: TimeWindow? = null,
    val settings: JsonObject? = JsonObject(emptyMap())
)
