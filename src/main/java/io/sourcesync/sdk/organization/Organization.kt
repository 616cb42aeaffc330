/*
 * Serializable data holder that carries only an organization's id string.
 */
package io.sourcesync.sdk.organization

import kotlinx.serialization.Serializable

@Serializable
data class Organization (
    val id: String
)
