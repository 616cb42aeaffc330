/*
 * Supplies moments that carry only their time span. getMoment wraps the interval in a query
 * without media ids, and each context built from it has empty metadata.
 */
package io.sourcesync.sdk.moment

import io.sourcesync.sdk.context.Context
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata

/**
 * A selector without media: each moment's context holds the moment, the environment and empty
 * metadata.
 */
class EmptyMomentSelector(override var environment: Environment) : MomentSelector {

    override suspend fun getMoment(interval: TimeInterval): Moment {
        val query = DataTrackQuery(interval.start, interval.duration)
        return object : Moment {
            override val query = query

            // environment is read on each call, so later assignments show in contexts built
            // afterwards.
            override suspend fun getContext(): Context = Context.empty(
                moment = Context.MomentInterval(query.start, query.duration),
                environment = environment,
                metadata = Metadata()
            )
        }
    }
}
