package io.sourcesync.sdk.content

import io.sourcesync.sdk.shared.activation.Instance

// Interval data class
data class ActivationInterval(
    val activation: Activation? = null,
    val instance: Instance? = null,
    val start: Long,
    val end: Long
)
