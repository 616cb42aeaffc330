package io.sourcesync.sdk.context.environment

import io.sourcesync.sdk.experience.Distribution
import io.sourcesync.sdk.experience.Production
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every part defaults to null, so decoding accepts input that lacks any of them.
 * additionalProperties cannot be reassigned, but its map contents can still change.
 */
@Serializable
data class Environment(

    /**
     * See distribution Class Annotations
     */
    var distribution: Distribution? = null,

    /**
     * See production Class Annotations
     */
    var production: Production? = null,

    /**
     * See media Class Annotations
     */
    var media: Media? = null,

    /**
     * See audience Class Annotations
     */
    var audience: Audience? = null,

    /**
     * See device Class Annotations
     */
    var device: Device? = null,

    /**
     * See user Class Annotations
     */
    var user: User? = null,

    val additionalProperties: MutableMap<String, JsonElement>? = null

)
