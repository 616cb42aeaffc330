package io.sourcesync.sdk.context.environment

import kotlinx.serialization.Serializable

/**
 * The audience of the media.
 */
@Serializable
data class Audience(
    val id: String? = null
)
