/*
 * Serializable user profile whose fields all default to null, so decoded input may omit any of
 * them.
 */
package io.sourcesync.sdk.context.environment

import kotlinx.serialization.Serializable

@Serializable
data class User (
    val id: String? = null,
    val age: Int? = null,
    val sex: String? = null,
    val location: Location? = null
)
