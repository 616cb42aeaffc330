/*
 * Holds an activation as a serializable data class whose optional list and JSON fields default to
 * empty, and encodes itself to a JSON string.
 */
package io.sourcesync.sdk.shared.activation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Serializable
data class Activation(val id: Long,
                      val name: String? = null,
                      val instances: List<Instance>? = listOf<Instance>(),
                      val data: JsonObject? = JsonObject(mapOf()),
                      val settings: JsonObject? = JsonObject(mapOf()),
                      val template: JsonArray? = JsonArray(listOf())
) {

    /**
     * The default Json instance leaves out properties that still equal their defaults, such as a
     * null name or empty instances.
     */
    fun toJsonString(): String {
        return Json.Default.encodeToString(serializer(), this)
    }
}
