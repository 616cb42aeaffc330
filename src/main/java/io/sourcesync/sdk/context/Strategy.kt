package io.sourcesync.sdk.context

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Client Strategies are pass-through arbitrary values.
 */
@Serializable
data class Strategy(
    /**
     * The identity of the strategy
     */
    val id: String,

    /**
     * The arbitrary value of the strategy
     */
    val value: JsonElement
)
