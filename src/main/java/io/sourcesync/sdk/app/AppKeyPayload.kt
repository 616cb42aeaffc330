/*
 * Holds the payload tied to an API key, decoded with kotlinx.serialization; the legacy
 * organization id also accepts two alternate JSON key names. Settings lookups first walk a dotted
 * path through nested JSON objects, then a reified helper converts the found element to the
 * requested type, falling back to the companion's Json for other types. contextFrequency is the
 * one typed accessor built on that chain.
 */
package io.sourcesync.sdk.app

import io.sourcesync.sdk.organization.Organization
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

/**
 * Application-level context payload associated with an API key.
 */
@Serializable
data class AppKeyPayload(
    val value: JsonObject? = JsonObject(emptyMap()),
    val organization: String? = null,
    @JsonNames("legacy_org_id", "legacyOrgId")
    val legacyOrganizationId: String? = null,
    val name: String? = null,
    val settings: JsonObject? = null
) {
    /**
     * Builds a new Organization on every read, and is null when organization is null.
     */
    val organizationObject: Organization?
        get() = organization?.let { Organization(it) }

    /**
     * Get a nested setting value by path (e.g. "sdk.context.frequency").
     */
    private fun getSettingsValue(path: String): JsonElement? {
        val root = settings ?: return null
        var current: JsonElement = root
        val parts = path.split(".")
        // Each dot-separated segment descends one object level; with "sdk.context.frequency", if
        // "context" holds a number, the next step finds a non-object and the lookup returns null.
        for (part in parts) {
            if (current is JsonObject) {
                current = current[part] ?: return null
            } else {
                return null
            }
        }
        return current
    }

    /**
     * Get a typed settings value cast using the appropriate JSON type casting logic.
     */
    private inline fun <reified T> getSettingsValueAs(path: String): T? {
        val element = getSettingsValue(path) ?: return null
        // A non-primitive element leaves primitive null, so the Int, Long, Double, Boolean and
        // String branches yield null.
        val primitive = element as? JsonPrimitive
        val value: Any? = when (T::class) {
            Int::class -> primitive?.int
            Long::class -> primitive?.long
            Double::class -> primitive?.double
            Boolean::class -> primitive?.boolean
            String::class -> primitive?.content
            JsonObject::class -> element
            JsonArray::class -> element
            else -> try {
                json.decodeFromJsonElement<T>(element)
            } catch (_: Exception) {
                null
            }
        }
        @Suppress("UNCHECKED_CAST")
        return value as? T
    }

    /**
     * Returns the server-provided context frequency stored in settings at "sdk.context.frequency".
     */
    val contextFrequency: Int?
        get() = getSettingsValueAs<Int>("sdk.context.frequency")

    companion object {
        private val json = Json {
            // Lets the fallback decode succeed when the settings object carries fields that T does
            // not declare.
            ignoreUnknownKeys = true
        }

        // Exposes empty() to Java callers as a static method on the class.
        @JvmStatic
        fun empty(): AppKeyPayload = AppKeyPayload()
    }
}
