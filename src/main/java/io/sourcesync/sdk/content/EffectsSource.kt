package io.sourcesync.sdk.content

import io.sourcesync.sdk.context.Effect
import io.sourcesync.sdk.moment.DataTrackQuery

/**
 * A source of effects for a moment, asked besides the Context API.
 */
interface EffectsSource {
    suspend fun getEffects(query: DataTrackQuery): List<Effect>
}
