package io.sourcesync.sdk.moment

/**
 * A moment of one media, times in ms, for which data tracks and effects are asked.
 */
data class DataTrackQuery(
    val start: Long,
    val duration: Long,
    val mediaId: String? = null,
    val extMediaId: String? = null
)
