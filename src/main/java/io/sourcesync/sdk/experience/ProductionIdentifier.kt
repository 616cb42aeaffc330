/*
 * Mutable holder for a production id, which starts null and can be reassigned.
 */
package io.sourcesync.sdk.experience

data class ProductionIdentifier(var id: String? = null)
