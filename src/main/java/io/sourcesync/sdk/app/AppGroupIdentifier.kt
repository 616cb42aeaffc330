/*
 * Holds an optional organization ID and an optional legacy organization ID.
 */
package io.sourcesync.sdk.app

data class AppGroupIdentifier(
    val organizationId: String? = null,
    val legacyOrganizationId: String? = null
)
