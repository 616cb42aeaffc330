/*
 * Models an activation record read and written with kotlinx.serialization, holding its data,
 * settings and template as raw JSON trees. The string getters write those trees back out as text,
 * and toJsonString encodes the whole record. getSettingsMap and getTemplateList turn the trees
 * into plain Kotlin maps and lists. They do this through toMap and toList, which call each other
 * to convert nested objects and arrays at any depth.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.shared.activation.Instance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// MARK: - Data models

@Serializable
data class Activation(
    val id: JsonPrimitive? = null,
    val externalId: String? = null,
    val name: String? = null,
    val source: String? = null,
    val uuid: String? = null,
    var instances: List<Instance>? = emptyList(),
    val data: JsonObject? = JsonObject(mapOf()),
    val settings: JsonObject? = JsonObject(mapOf()),

    val template: JsonArray? = JsonArray(listOf()),

    val version: Int? = null,
    val previewImage: JsonObject? = null,

    @SerialName("_populated")
    val populated: Boolean? = null,
    var type: String? = null
) {
    
    /**
     * A null settings object gives the text "{}" instead of "null", so the result always parses as
     * a JSON object.
     */
    val settingsJsonString: String
        get() = settings?.toString() ?: "{}"

    /**
     * A null template gives "[]", so the text always has the shape of an array.
     */
    val templateJsonString: String
        get() = template?.toString() ?: "[]"

    val dataJsonString: String
        get() = data?.toString() ?: "{}"

    /**
     * The default Json configuration leaves out properties that still equal their declared
     * defaults, such as a null name.
     */
    fun toJsonString(): String {
       return  Json.encodeToString(serializer(), this)
    }
    
    /**
     * Returns settings as Map<String, Any?>
     */
    fun getSettingsMap(): Map<String, Any?> {
        // Null settings give an empty map, never null.
        return settings?.let{
            toMap(it)
        } ?: emptyMap()
    }

    /**
     * Returns template as list of maps
     */
    fun getTemplateList(): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        // Only object elements are kept, so a template of [{"a":1}, 5] gives a single map.
        template?.forEach { element ->
            if (element is JsonObject) {
                result.add(toMap(element))
            }
        }
        return result
    }

    // ---------------------------------------------------------------------
    // PRIVATE HELPERS
    // ---------------------------------------------------------------------

    // Strings give their content and JSON null gives null; others become Boolean, Long, Double or
    // raw text
    private fun toMap(obj: JsonObject): Map<String, Any?> {
        return obj.mapValues { (_, value) ->
            when (value) {
                is JsonObject -> toMap(value)
                is JsonArray  -> toList(value)
                is JsonPrimitive -> {
                    // toString gives the JSON text: the literal form of the other primitives.
                    val str = value.toString()

                    // Numbers try Long first, so integral values come out as Long and others as
                    // Double; 42 stays 42.
                    when {
                        // JsonNull is checked first because its text "null" would otherwise fall
                        // through to the else branch and stay as a string.
                        value is JsonNull -> null
                        // Checking isString before the boolean test keeps the JSON string "true"
                        // as a String rather than a Boolean.
                        value.isString -> value.content
                        str == "true" || str == "false" ->
                            str.toBoolean()
                        else ->
                            str.toLongOrNull() ?: str.toDoubleOrNull() ?: str
                    }
                }
                else -> null
            }
        }
    }

    /**
     * Applies the same primitive conversion as toMap to each element, so objects inside arrays
     * convert the same way as arrays inside objects.
     */
    private fun toList(array: JsonArray): List<Any?> {
        return array.map { element ->
            when (element) {
                is JsonObject -> toMap(element)
                is JsonArray  -> toList(element)
                is JsonPrimitive -> {
                    val str = element.toString()

                    when {
                        element is JsonNull -> null
                        element.isString -> element.content
                        // An integer too big for Long, such as 9223372036854775808, falls through
                        // to Double, and 1e3 becomes 1000.0.
                        str == "true" || str == "false" ->
                            str.toBoolean()
                        else ->
                            str.toLongOrNull() ?: str.toDoubleOrNull() ?: str
                    }
                }
                else -> null
            }
        }
    }
}
