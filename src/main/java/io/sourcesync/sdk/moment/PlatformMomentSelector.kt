package io.sourcesync.sdk.moment

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.context.Context
import io.sourcesync.sdk.context.DefaultContext
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata
import io.sourcesync.sdk.media.MediaIdentifierResolved
import io.sourcesync.sdk.moment.plugin.MomentPluginEvent
import io.sourcesync.sdk.moment.plugin.MomentPluginHook
import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData

/**
 * Creates the selector of the config's media, which needs its mediaId or extMediaId.
 */
fun createMomentSelector(app: PlatformApp, config: PlatformMomentConfig): MomentSelector {
    app.checkStatus()
    // Throws when the config names no media.
    MediaIdentifierResolved.fromQuery(DataTrackQuery(0, 0, config.mediaId, config.extMediaId))
    return PlatformMomentSelector(config, config.environment ?: Environment())
}

/**
 * Makes each moment's context from the data tracks that the plugins and the config's data track
 * client answer.
 */
internal class PlatformMomentSelector(
    private val config: PlatformMomentConfig,
    override var environment: Environment
) : MomentSelector {

    override suspend fun getMoment(interval: TimeInterval): Moment {
        val query = DataTrackQuery(interval.start, interval.duration, config.mediaId, config.extMediaId)
        return object : Moment {
            override val query = query

            override suspend fun getContext(): Context = createContext(query)
        }
    }

    private suspend fun createContext(query: DataTrackQuery): DefaultContext {
        val dataTracks = mutableListOf<DataTrackTreeNodeData<*>>()
        runHook(MomentPluginHook.DataTracksRequest(dataTracks, query))
        config.dataTrackClient?.let { dataTracks.addAll(it.getDataTracks(query)) }
        val received = dataTracks.toList()
        runHook(MomentPluginHook.DataTracksReceived(received, query))

        val context = Context.empty(
            moment = Context.MomentInterval(query.start, query.duration),
            environment = environment,
            metadata = Metadata(received)
        )
        runHook(MomentPluginHook.ContextCreate(context, query, received))
        runHook(MomentPluginHook.ContextCreateAfter(context, received))
        return context
    }

    /**
     * A plugin that throws is told of it through [MomentPluginEvent.Error], and the others still run.
     */
    private suspend fun runHook(hook: MomentPluginHook) {
        for (plugin in config.plugins) {
            try {
                plugin.onHook(hook)
            } catch (e: Exception) {
                plugin.onEvent(MomentPluginEvent.Error("Plugin failed on ${hook::class.simpleName}", e))
            }
        }
    }
}
