package io.sourcesync.sdk.context

import kotlinx.serialization.Serializable

/**
 * The Context API's answer to a context.
 */
@Serializable
data class EffectsResponse(
    val effects: List<Effect>? = null
)
