/*
 * Serializable resource reference; decoded JSON must include id, but name may be absent.
 */
package io.sourcesync.sdk.experience

import kotlinx.serialization.Serializable

@Serializable
data class ResourceInfo(
    val id: String?,
    val name: String? = null
)
