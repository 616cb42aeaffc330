package io.sourcesync.sdk.context.environment

import kotlinx.serialization.Serializable

/**
 * The device playing the media.
 */
@Serializable
data class Device(
    val type: String? = null,
    val os: String? = null,
    val model: String? = null,
    val osVersion: String? = null
)
