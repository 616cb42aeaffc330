/*
 * Checks getContent and ContentFactory.create on several points. The experience index loads by
 * distribution id, by client id or by production, and a failed lookup leaves empty
 * ExperienceIndexData. getActivations answers the index activations active at a moment.
 * Activations from a caller's effects source are resolved through the Source API once, then
 * cached. It also checks which exceptions DefaultSourceApiClient and DefaultActivationResolver
 * raise for a missing id and for a cancelled caller. Finally, it checks how Activation turns its
 * JSON settings and template into plain Kotlin maps and lists.
 */
package io.sourcesync.sdk.content

import io.sourcesync.sdk.StandIn
import io.sourcesync.sdk.context.Effect
import io.sourcesync.sdk.context.EffectContentActivation
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.experience.ProductionIdentifier
import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.resource.ActivationResolver
import io.sourcesync.sdk.resource.DefaultActivationResolver
import io.sourcesync.sdk.resource.DefaultSourceApiClient
import io.sourcesync.sdk.resource.SourceApiClient
import io.sourcesync.sdk.shared.activation.Instance
import io.sourcesync.sdk.shared.activation.TimeWindow
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ContentTest {
    /** The experience's own activations, leaving out the Context API's. */
    private fun List<Activation>.own() =
        filter { it.type == null }.map { it.externalId to it.instances!!.map { instance -> instance.`when`!!.start } }

    /** A caller's source answering unresolved activation content, one effect an id. */
    private class UnresolvedSource(private vararg val ids: String) : EffectsSource {
        /**
         * Each effect holds one unresolved activation entry with a window from 0 to 100 000, so
         * every moment the tests ask about lies inside it.
         */
        override suspend fun getEffects(query: DataTrackQuery) = ids.map {
            Effect(type = "activation", content = listOf(EffectContentActivation("activation", it, Instance(TimeWindow(0, 100_000)))))
        }
    }

    @Test
    fun loadsTheIndexByDistributionIdClientIdOrProduction() = runBlocking {
        val app = StandIn.app()
        val byId = getContent(app, GetContentConfig(distribution = DistributionIdentifier(id = "dist-1")))
        assertEquals("prop-1", byId.indexData.property?.id)
        assertEquals("Demo Show", byId.indexData.distribution?.name)
        assertEquals(listOf("act-1", "act-2"), byId.indexData.activations?.map { it.externalId })

        val byClientId = getContent(app) { distribution = DistributionIdentifier(clientId = "client-1") }
        assertEquals(byId.indexData, byClientId.indexData)

        // This overload takes the config as the lambda's argument, while getContent's lambda
        // receives it as its receiver.
        val byProduction = ContentFactory.create(app) { it.production = ProductionIdentifier("prod-1") }
        assertEquals("prop-2", byProduction.indexData.property?.id)
        assertEquals(listOf("act-3"), byProduction.indexData.activations?.map { it.externalId })
    }

    @Test
    fun aFailedIndexLookupGivesEmptyIndexData() = runBlocking {
        val unknown = getContent(StandIn.app()) { distribution = DistributionIdentifier(id = "unknown") }
        assertEquals(ExperienceIndexData(), unknown.indexData)
        // A key payload without organization can't look up a client id.
        val noOrganization = getContent(StandIn.app("no-org-key")) { distribution = DistributionIdentifier(clientId = "client-1") }
        assertEquals(ExperienceIndexData(), noOrganization.indexData)
        // With an empty index, getActivations still answers, with no activations, instead of
        // failing.
        assertEquals(emptyList<Any>(), noOrganization.getActivations(5_000))
    }

    @Test
    fun answersTheIndexActivationsActiveAtAMoment() = runBlocking {
        val content = getContent(StandIn.app()) { distribution = DistributionIdentifier(id = "dist-1") }
        // dist-1's index: act-1's instance starts at 0 and holds 5 000, act-2's starts at 40 000
        // and holds 45 000, and neither holds 35 000.
        assertEquals(listOf("act-1" to listOf(0L)), content.getActivations(5_000).own())
        assertEquals(listOf("act-2" to listOf(40_000L)), content.getActivations(45_000).own())
        assertEquals(emptyList<Any>(), content.getActivations(35_000).own())
    }

    @Test
    fun resolvesACallersActivationsOnceThroughTheCache() = runBlocking {
        val server = StandIn.server
        // Counted first, because the server's record may already hold requests made before this
        // test.
        val asked = server.populatedIds.count { it == "act-extra" }
        val content = getContent(StandIn.app()) { addEffectsSource(UnresolvedSource("unknown-id", "act-extra")) }
        // unknown-id fails to resolve and is dropped, while act-extra is kept.
        assertEquals(listOf("act-extra"), content.getActivations(1_000).map { it.externalId })
        assertEquals(listOf("act-extra"), content.getActivations(2_000).map { it.externalId })
        // Two calls at different moments cost one populate request for act-extra, so the second
        // resolution comes from the cache.
        assertEquals(asked + 1, server.populatedIds.count { it == "act-extra" })

        val unresolved = getContent(StandIn.app()) {
            resolveActivations = false
            addEffectsSource(UnresolvedSource("act-extra"))
        }
        // With resolveActivations false, unresolved activation content yields no activations and
        // sends no request.
        assertEquals(emptyList<Any>(), unresolved.getActivations(1_000))
        assertEquals(asked + 1, server.populatedIds.count { it == "act-extra" })
    }

    @Test
    fun aMissingActivationAndACancelledCallerReachTheCallerAsThemselves() = runBlocking<Unit> {
        val client = DefaultSourceApiClient(StandIn.app())
        val resolver = DefaultActivationResolver(client)
        assertThrows(SourceApiClient.ResourceNotFoundException::class.java) { runBlocking { client.getActivation("unknown-id") } }
        val failure = assertThrows(ActivationResolver.ActivationResolveException::class.java) {
            runBlocking { resolver.resolve("unknown-id") }
        }
        // The resolver wraps the client's ResourceNotFoundException as its cause instead of
        // passing it on.
        assertEquals(SourceApiClient.ResourceNotFoundException::class.java, failure.cause!!.javaClass)
        // A caller cancelled while the activation is fetched.
        assertThrows(CancellationException::class.java) { runBlocking { coroutineScope { cancel(); client.getActivation("act-1") } } }
        assertThrows(CancellationException::class.java) { runBlocking { coroutineScope { cancel(); resolver.resolve("act-1") } } }
    }

    @Test
    fun activationTurnsSettingsAndTemplateIntoMapsAndLists() {
        val activation = Json.decodeFromString(
            Activation.serializer(),
            """{"externalId": "a", "settings": {"color": "red", "size": 3, "on": true, "style": {"tags": ["x", 2]},
               "label": "Say \"hi\"\n", "image": null},
               "template": [{"type": "text"}, "divider", {"rows": [1, "a\\b", null]}]}"""
        )
        // JSON numbers become Long, strings are unescaped, nulls stay null, and nested objects and
        // arrays become maps and lists.
        assertEquals(
            mapOf(
                "color" to "red", "size" to 3L, "on" to true, "style" to mapOf("tags" to listOf("x", 2L)),
                "label" to "Say \"hi\"\n", "image" to null
            ),
            activation.getSettingsMap()
        )
        // Only objects are kept in the template list, so the string divider is left out.
        assertEquals(listOf(mapOf("type" to "text"), mapOf("rows" to listOf(1L, "a\\b", null))), activation.getTemplateList())
        // Null settings give an empty map, not null.
        assertEquals(emptyMap<String, Any?>(), activation.copy(settings = null).getSettingsMap())
    }
}
