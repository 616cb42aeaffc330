/*
 * Serializable holder of one optional id, null when the field is absent.
 */
package io.sourcesync.sdk.datatrack

import kotlinx.serialization.Serializable

@Serializable
internal data class DataTrackIndexItem(
    val id: String? = null
)
