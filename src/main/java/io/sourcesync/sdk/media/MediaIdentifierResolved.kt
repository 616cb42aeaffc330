/*
 * Reduces a data track query to exactly one identifier, either an internal media ID or an external
 * one.
 */
package io.sourcesync.sdk.media

import io.sourcesync.sdk.moment.DataTrackQuery

sealed class MediaIdentifierResolved {
    data class MediaId(val mediaId: String) : MediaIdentifierResolved()
    data class ExtMediaId(val extMediaId: String) : MediaIdentifierResolved()

    companion object {
        @JvmStatic
        fun fromQuery(query: DataTrackQuery): MediaIdentifierResolved {
            // If both IDs are set, mediaId wins and extMediaId is ignored; if neither is set, the
            // query is rejected with IllegalArgumentException.
            return when {
                query.mediaId != null -> MediaId(query.mediaId)
                query.extMediaId != null -> ExtMediaId(query.extMediaId)
                else -> throw IllegalArgumentException("MediaIdentifierResolved must have either mediaId or extMediaId")
            }
        }
    }
}
