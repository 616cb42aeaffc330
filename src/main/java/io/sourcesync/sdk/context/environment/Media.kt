package io.sourcesync.sdk.context.environment

import kotlinx.serialization.Serializable

/**
 * The media playing; the Context API client fills it from the content.
 */
@Serializable
data class Media(
    val clientId: String? = null,
    val title: String? = null
)
