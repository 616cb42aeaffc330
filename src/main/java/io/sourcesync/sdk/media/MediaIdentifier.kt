/*
 * Holds optional ways to identify a media item, each defaulting to null.
 */
package io.sourcesync.sdk.media

data class MediaIdentifier(
    val mediaId: String? = null,
    val mediaUrlHash: String? = null,
    val mediaUrl: String? = null,
    val extMediaId: String? = null
)
