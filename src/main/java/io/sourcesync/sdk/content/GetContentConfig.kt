/*
 * Carries the mutable settings that getContent reads: media identifiers, distribution and
 * production identifiers, environment, plugins and effects sources, exposed through both
 * PlatformMomentConfig and BaseContentConfig.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ProductionIdentifier
import io.sourcesync.sdk.moment.PlatformMomentConfig
import io.sourcesync.sdk.moment.plugin.MomentPlugin
import io.sourcesync.sdk.moment.plugin.request.DataTrackClient

/**
 * getContent appends an ActivationsEffectsSource to effectsSources when loaded index data has
 * activations, so passing one instance twice accumulates sources.
 */
data class GetContentConfig (
   override var mediaId: String? = null,
   override var mediaUrlHash: String? = null,
   override var mediaUrl: String? = null,
   override var extMediaId: String? = null,

   override var distribution: DistributionIdentifier? = null,
   override var production: ProductionIdentifier? = null,
   override var environment: Environment? = Environment(),

   override var dataTrackClient: DataTrackClient? = null,
   override var plugins: List<MomentPlugin> = mutableListOf(),
   override var resolveActivations: Boolean = true,
   override var effectsSources: MutableList<EffectsSource> = mutableListOf(),
) : PlatformMomentConfig, BaseContentConfig
