package io.sourcesync.sdk.context.metadata

import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The data of the moment's data tracks.
 */
@Serializable
data class Metadata(
    val dataTracks: List<DataTrackTreeNodeData<JsonElement>> = emptyList()
)
