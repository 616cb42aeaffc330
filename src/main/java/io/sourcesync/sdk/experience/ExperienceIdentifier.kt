/*
 * Identifies an experience either by distribution or by production, and a `when` over the sealed
 * type can match both cases exhaustively.
 */
package io.sourcesync.sdk.experience

sealed class ExperienceIdentifier {
    data class DistributionId(val distId: DistributionIdentifier) : ExperienceIdentifier()
    data class ProductionId(val prodId: ProductionIdentifier) : ExperienceIdentifier()
}
