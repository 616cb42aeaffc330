package io.sourcesync.sdk.context

import kotlinx.serialization.Serializable

/**
 * An effect that the Context API, or an effects source, answers for a moment.
 */
@Serializable
data class Effect(
    val type: String? = null,
    val id: String? = null,
    val action: String? = null,
    val content: List<EffectContent> = emptyList()
)
