package io.sourcesync.sdk.experience

import io.sourcesync.sdk.content.Activation
import kotlinx.serialization.Serializable

/**
 * An experience's index: its property, its distribution and its activations.
 */
@Serializable
data class ExperienceIndexData(
    val property: ResourceInfo? = null,
    val distribution: Distribution? = null,
    val activations: List<Activation>? = null
)
