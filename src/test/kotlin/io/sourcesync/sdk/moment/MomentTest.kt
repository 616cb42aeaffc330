/*
 * Checks how content builds metadata and contexts for a moment. Tracks come from the configured
 * DataTrackClient and from each MomentPlugin. A plugin sees a fixed order of hooks and is told of
 * its own failures by an Error event, without stopping the moment. A context holds the moment
 * interval and the content's environment as it is at call time, and content without media falls
 * back to an empty context. It also checks which media identifier wins in a query, and which
 * experience identifier a config yields.
 */
package io.sourcesync.sdk.moment

import io.sourcesync.sdk.StandIn
import io.sourcesync.sdk.content.GetContentConfig
import io.sourcesync.sdk.content.getContent
import io.sourcesync.sdk.context.Context
import io.sourcesync.sdk.context.environment.Device
import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ExperienceIdentifier
import io.sourcesync.sdk.experience.ProductionIdentifier
import io.sourcesync.sdk.media.MediaIdentifierResolved
import io.sourcesync.sdk.moment.plugin.MomentPlugin
import io.sourcesync.sdk.moment.plugin.MomentPluginEvent
import io.sourcesync.sdk.moment.plugin.MomentPluginHook
import io.sourcesync.sdk.moment.plugin.request.DataTrackClient
import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MomentTest {
    /** Answers one track computed from the query: the scene at the moment's second. */
    private val client = object : DataTrackClient {
        // The scene's number is the query start in whole seconds: a start of 5 000 gives scene-5.
        override suspend fun getDataTracks(query: DataTrackQuery) =
            listOf(DataTrackTreeNodeData("scene", JsonPrimitive("scene-${query.start / 1000}")))
    }

    /** Records the hooks, adds a track of its own on request, and throws on [failOn]. */
    private class RecordingPlugin(private val failOn: KClass<*>? = null) : MomentPlugin {
        val hooks = mutableListOf<MomentPluginHook>()
        val events = mutableListOf<MomentPluginEvent>()

        override suspend fun onHook(hook: MomentPluginHook) {
            hooks.add(hook)
            if (hook is MomentPluginHook.DataTracksRequest) {
                // Adds a track named after the query's mediaId, so the test sees which media the
                // query carried.
                hook.dataTracks.add(DataTrackTreeNodeData("plugin", JsonPrimitive(hook.query.mediaId)))
            }
            if (failOn?.isInstance(hook) == true) throw IllegalStateException("plugin failed")
        }

        override suspend fun onEvent(event: MomentPluginEvent) {
            events.add(event)
        }
    }

    @Test
    fun metadataHoldsTheTracksOfTheClientAndThePlugins() = runBlocking {
        val plugin = RecordingPlugin()
        val content = getContent(StandIn.app()) { mediaId = "media-1"; dataTrackClient = client; plugins = listOf(plugin) }
        val metadata = content.getMetadata(5_000, 1_000)
        assertEquals(
            listOf(DataTrackTreeNodeData("plugin", JsonPrimitive("media-1")), DataTrackTreeNodeData("scene", JsonPrimitive("scene-5"))),
            metadata.dataTracks
        )
        // getMetadata also works with the start alone; scene-9 shows that the start of 9 000
        // reached the client.
        assertEquals(JsonPrimitive("scene-9"), content.getMetadata(9_000).dataTracks.last().data)

        // The query the metadata was asked with: start, duration, mediaId and no extMediaId.
        val query = DataTrackQuery(5_000, 1_000, "media-1", null)
        // Destructures the first four hooks in the order they came: request, received, create,
        // createAfter.
        val (request, received, create, createAfter) = plugin.hooks
        assertEquals(query, (request as MomentPluginHook.DataTracksRequest).query)
        // DataTracksReceived already holds the plugin's track, so it sees the merged list.
        assertEquals(MomentPluginHook.DataTracksReceived(metadata.dataTracks, query), received)
        create as MomentPluginHook.ContextCreate
        assertEquals(query, create.query)
        assertEquals(metadata, create.context.metadata)
        assertEquals(MomentPluginHook.ContextCreateAfter(create.context, metadata.dataTracks), createAfter)
        // Eight hooks in all over the two getMetadata calls.
        assertEquals(8, plugin.hooks.size)
    }

    @Test
    fun aFailingPluginIsToldAndTheMomentGoesOn() = runBlocking {
        // Fails on DataTracksReceived, after its DataTracksRequest hook has already added its
        // track.
        val failing = RecordingPlugin(failOn = MomentPluginHook.DataTracksReceived::class)
        val content = getContent(StandIn.app()) { extMediaId = "ext-1"; dataTrackClient = client; plugins = listOf(failing) }
        val context = content.getContext(2_000)
        // With no duration given, the moment's duration is 0.
        assertEquals(Context.MomentInterval(2_000, 0), context.moment)
        // The failing plugin's track is still in the metadata.
        assertEquals(listOf("plugin", "scene"), context.metadata.dataTracks.map { it.id })
        assertEquals("plugin failed", (failing.events.single() as MomentPluginEvent.Error).error.message)
        // All four hooks still ran, though the second one threw.
        assertEquals(4, failing.hooks.size)
    }

    @Test
    fun contextsHoldTheMomentAndTheCurrentEnvironment() = runBlocking {
        val initial = Environment(device = Device(type = "tv"))
        val content = getContent(StandIn.app()) { mediaId = "media-1"; environment = initial }
        val context = content.getContext(3_000, 500)
        assertEquals(Context.MomentInterval(3_000, 500), context.moment)
        assertEquals(initial, context.environment)

        val other = Environment(device = Device(type = "phone"))
        // environment can be reassigned on content, and later contexts take the new value.
        content.environment = other
        assertEquals(other, content.getContext(4_000).environment)
    }

    @Test
    fun withoutMediaTheContentFallsBackToTheEmptySelector() = runBlocking {
        val environment = Environment(device = Device(type = "tv"))
        val content = getContent(StandIn.app()) {
            distribution = DistributionIdentifier(id = "dist-1")
            this.environment = environment
            dataTrackClient = client
        }
        // Without mediaId or extMediaId, getContext gives Context.empty with the moment and
        // environment but empty Metadata, even though a dataTrackClient is set.
        assertEquals(Context.empty(Context.MomentInterval(5_000, 100), environment, Metadata()), content.getContext(5_000, 100))
        // The index still loads, so activations are answered.
        assertEquals(listOf("act-1"), content.getActivations(5_000).filter { it.type == null }.map { it.externalId })
    }

    @Test
    fun mediaIdWinsOverExtMediaIdAndOneIsNeeded() {
        assertEquals(MediaIdentifierResolved.MediaId("m"), MediaIdentifierResolved.fromQuery(DataTrackQuery(0, 0, "m", "e")))
        assertEquals(MediaIdentifierResolved.ExtMediaId("e"), MediaIdentifierResolved.fromQuery(DataTrackQuery(0, 0, null, "e")))
        assertThrows(IllegalArgumentException::class.java) { MediaIdentifierResolved.fromQuery(DataTrackQuery(0, 0)) }
    }

    @Test
    fun experienceIdentifierPrefersTheDistribution() {
        val distribution = DistributionIdentifier(id = "d")
        val production = ProductionIdentifier("p")
        assertEquals(
            ExperienceIdentifier.DistributionId(distribution),
            getExperienceIdentifier(GetContentConfig(distribution = distribution, production = production))
        )
        assertEquals(ExperienceIdentifier.ProductionId(production), getExperienceIdentifier(GetContentConfig(production = production)))
        // An empty config gives null, not an exception.
        assertNull(getExperienceIdentifier(GetContentConfig()))
    }
}
