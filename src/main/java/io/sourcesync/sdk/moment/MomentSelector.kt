package io.sourcesync.sdk.moment

import io.sourcesync.sdk.context.Context
import io.sourcesync.sdk.context.environment.Environment

/**
 * Selects the media player's moments, in the environment that it holds.
 */
interface MomentSelector {
    var environment: Environment

    suspend fun getMoment(interval: TimeInterval): Moment
}

/**
 * One moment of the media, whose context is loaded on request.
 */
interface Moment {
    val query: DataTrackQuery

    suspend fun getContext(): Context
}
