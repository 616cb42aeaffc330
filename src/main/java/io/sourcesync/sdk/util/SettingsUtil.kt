package io.sourcesync.sdk.util

import kotlinx.serialization.json.JsonObject

/**
 * Returns [value] with the keys of [overrides] replacing its own; where both hold an object under
 * the same key, the two objects are merged key by key.
 */
fun mergeWithSettings(value: JsonObject?, overrides: JsonObject?): JsonObject? {
    if (value == null) return overrides
    if (overrides == null) return value
    val merged = value.toMutableMap()
    for ((key, override) in overrides) {
        val current = merged[key]
        merged[key] = if (current is JsonObject && override is JsonObject) {
            mergeWithSettings(current, override)!!
        } else {
            override
        }
    }
    return JsonObject(merged)
}
