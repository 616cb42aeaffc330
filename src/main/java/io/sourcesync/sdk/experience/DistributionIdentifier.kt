/*
 * Mutable pair of nullable ids, both defaulting to null, so it can be built empty.
 */
package io.sourcesync.sdk.experience

data class DistributionIdentifier (
    var id: String? = null,
    var clientId: String? = null,
)
