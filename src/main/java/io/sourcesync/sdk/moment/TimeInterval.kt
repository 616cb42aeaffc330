package io.sourcesync.sdk.moment

/**
 * A moment of the media, in ms.
 */
data class TimeInterval(
    val start: Long,
    val duration: Long
)
