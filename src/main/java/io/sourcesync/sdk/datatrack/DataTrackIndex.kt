/*
 * Serializable index of data track items, with an optional v field.
 */
package io.sourcesync.sdk.datatrack

import kotlinx.serialization.Serializable

/**
 * Items has no default, so decoding fails when it is absent.
 */
@Serializable
internal data class DataTrackIndex(
    val v: Int? = null,
    val items: List<DataTrackIndexItem>,
)
