package io.sourcesync.sdk.moment.util

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One data track of a moment and its data.
 */
@Serializable
data class DataTrackTreeNodeData<out T : JsonElement>(
    val id: String,
    val data: T
)
