package io.sourcesync.sdk.moment.plugin.request

import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData

/**
 * Answers the data tracks of a moment; the library's caller supplies it.
 */
interface DataTrackClient {
    suspend fun getDataTracks(query: DataTrackQuery): List<DataTrackTreeNodeData<*>>
}
