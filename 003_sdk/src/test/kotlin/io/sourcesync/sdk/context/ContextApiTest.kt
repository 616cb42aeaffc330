package io.sourcesync.sdk.context

import io.ktor.http.Url
import io.sourcesync.sdk.StandIn
import io.sourcesync.sdk.content.Activation
import io.sourcesync.sdk.content.BaseContent
import io.sourcesync.sdk.content.ContentFactory
import io.sourcesync.sdk.content.GetContentConfig
import io.sourcesync.sdk.content.getContent
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.shared.activation.Instance
import io.sourcesync.sdk.shared.activation.TimeWindow
import io.sourcesync.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextApiTest {
    /** Each test counts what reaches its own stand-in. */
    private val server = StubServer().start()

    @After
    fun stop() = server.close()

    /**
     * Waits until the stand-in has the content's connection and the content's client holds it: the
     * client stores its session only after the stand-in has accepted it.
     */
    private fun awaitConnection(content: BaseContent, connections: Int = 1) {
        StandIn.await { server.openConnections.get() == connections }
        val client = BaseContent::class.java.getDeclaredField("contextApiClient").apply { isAccessible = true }.get(content)
        val session = DefaultContextApiClient::class.java.getDeclaredField("webSocketSession").apply { isAccessible = true }
        StandIn.await { session.get(client) != null }
    }

    private fun List<Activation>.fromContextApi() = filter { it.type == "context-activation" }
    private fun List<Activation>.own() = filter { it.type == null }.map { it.externalId }

    @Test
    fun getActivationsIncludesTheContextApisResolvedActivation() = runBlocking {
        val content = getContent(StandIn.app(server = server)) { distribution = DistributionIdentifier(id = "dist-1") }
        // The connection opens in the background when the content is made.
        awaitConnection(content)

        val activations = content.getActivations(5_000)
        assertEquals(listOf("act-1"), activations.own())
        val fromContext = activations.fromContextApi().single()
        assertEquals("act-1", fromContext.externalId)
        assertEquals(listOf(Instance(TimeWindow(0, 10_000), JsonObject(mapOf("position" to JsonPrimitive("top"))))), fromContext.instances)
        assertEquals(listOf("act-1"), server.populatedIds)

        assertEquals(emptyList<Any>(), content.getActivations(35_000).fromContextApi())
        assertEquals(2, server.contexts.size)
    }

    @Test
    fun theContextSentCarriesTheContentsEnvironment() = runBlocking {
        val config = GetContentConfig(distribution = DistributionIdentifier(clientId = "client-1"))
        val content = ContentFactory.create(StandIn.app(server = server), config, "tv", "android", "Berlin")
        awaitConnection(content)
        content.getActivations(5_000)

        val environment = server.contexts.single()["environment"]!!.jsonObject
        fun value(vararg path: String) =
            path.fold<String, JsonObject?>(environment) { obj, key -> obj?.get(key) as? JsonObject }
        assertEquals("dist-1", value("distribution")!!["id"]!!.jsonPrimitive.content)
        assertEquals("client-1", value("media")!!["clientId"]!!.jsonPrimitive.content)
        assertEquals("Demo Show", value("media")!!["title"]!!.jsonPrimitive.content)
        assertEquals("tv", value("device")!!["type"]!!.jsonPrimitive.content)
        assertEquals("android", value("device")!!["os"]!!.jsonPrimitive.content)
        assertEquals("Berlin", value("user", "location")!!["city"]!!.jsonPrimitive.content)
        assertEquals(5_000L, server.contexts.single()["moment"]!!.jsonObject["start"]!!.jsonPrimitive.content.toLong())
    }

    @Test
    fun callsAreThrottledByTheKeysContextFrequency() = runBlocking {
        val throttled = getContent(StandIn.app("throttled-key", server)) { distribution = DistributionIdentifier(id = "dist-1") }
        awaitConnection(throttled)
        assertEquals(listOf("act-1"), throttled.getActivations(5_000).own())
        assertEquals(listOf("act-1"), throttled.getActivations(6_000).own())
        assertEquals(1, server.contexts.size)

        val unthrottled = getContent(StandIn.app("demo-key", server)) { distribution = DistributionIdentifier(id = "dist-1") }
        awaitConnection(unthrottled, connections = 2)
        unthrottled.getActivations(5_000)
        unthrottled.getActivations(6_000)
        assertEquals(3, server.contexts.size)
    }

    @Test
    fun anUnreachableContextApiLeavesTheEffectsSourcesAnswer() = runBlocking {
        val app = StandIn.app(server = server) { apiUrlsMap.ctxApi = Url("https://localhost:1") }
        val content = getContent(app) { distribution = DistributionIdentifier(id = "dist-1") }
        assertEquals(listOf("act-1"), content.getActivations(5_000).own())
        assertEquals(emptyList<Any>(), content.getActivations(5_000).fromContextApi())
    }
}
