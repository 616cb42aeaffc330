package io.sourcesync.sdk.moment

import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ExperienceIdentifier
import io.sourcesync.sdk.experience.ProductionIdentifier
import io.sourcesync.sdk.moment.plugin.MomentPlugin
import io.sourcesync.sdk.moment.plugin.request.DataTrackClient

/**
 * What the moment selector needs: the media, the experience, the environment and the sources of
 * data tracks.
 */
interface PlatformMomentConfig {
    var mediaId: String?
    var mediaUrlHash: String?
    var mediaUrl: String?
    var extMediaId: String?

    var distribution: DistributionIdentifier?
    var production: ProductionIdentifier?
    var environment: Environment?

    var dataTrackClient: DataTrackClient?
    var plugins: List<MomentPlugin>
}

/**
 * The experience that the config names: its distribution, else its production, else none.
 */
fun getExperienceIdentifier(config: PlatformMomentConfig): ExperienceIdentifier? {
    config.distribution?.let { return ExperienceIdentifier.DistributionId(it) }
    config.production?.let { return ExperienceIdentifier.ProductionId(it) }
    return null
}
