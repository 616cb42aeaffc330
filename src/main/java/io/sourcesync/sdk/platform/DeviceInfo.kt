package io.sourcesync.sdk.platform

/**
 * Raw values; spaces are removed or replaced only when building the user agent.
 */
data class DeviceInfo(
    val model: String,
    val osVersion: String,
    val platform: String
)
