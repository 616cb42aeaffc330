/*
 * Serializable context carrying metadata, which defaults to a freshly constructed Metadata.
 */
package io.sourcesync.sdk.context

import io.sourcesync.sdk.context.metadata.Metadata
import kotlinx.serialization.Serializable

/**
 * When the metadata field is absent, decoding uses Metadata().
 */
@Serializable
data class TimeWindowContext(
    val metadata: Metadata = Metadata()
)
