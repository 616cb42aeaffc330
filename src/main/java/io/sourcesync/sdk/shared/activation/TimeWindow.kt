/*
 * Serializable pair of start and end values, each nullable and null when omitted.
 */
package io.sourcesync.sdk.shared.activation

import kotlinx.serialization.Serializable

@Serializable
data class TimeWindow(
    val start: Long? = null,
    val end: Long? = null
)
