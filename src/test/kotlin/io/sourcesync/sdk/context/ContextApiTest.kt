/*
 * Checks how content talks to the Context API over a WebSocket. Each test starts its own
 * StubServer, builds content for dist-1 against it, and waits by reflection until the content's
 * DefaultContextApiClient holds an open session. getActivations adds the Context API's resolved
 * activations to the index's own. A stale reply in the message channel is not taken by a later
 * call. The session survives a cancelled call and a second connect, and dropped or server-closed
 * sessions are replaced. It also checks the environment each context carries, throttling by the
 * key's context frequency, and the fallback when the Context API can't be reached.
 */
package io.sourcesync.sdk.context

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.http.Url
import io.ktor.websocket.Frame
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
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
    private fun awaitConnection(content: BaseContent, connections: Int = 1, server: StubServer = this.server): DefaultContextApiClient {
        // Counts the connections of the given server, which differs from the field's after a
        // restart.
        StandIn.await { server.openConnections == connections }
        // contextApiClient and webSocketSession are private, so they are read by reflection;
        // renaming either field breaks these tests.
        val client = BaseContent::class.java.getDeclaredField("contextApiClient").apply { isAccessible = true }
            .get(content) as DefaultContextApiClient
        StandIn.await { session(client) != null }
        return client
    }

    private fun session(client: DefaultContextApiClient) = DefaultContextApiClient::class.java.getDeclaredField("webSocketSession")
        .apply { isAccessible = true }.get(client) as DefaultClientWebSocketSession?

    private suspend fun distributionContent() =
        getContent(StandIn.app(server = server)) { distribution = DistributionIdentifier(id = "dist-1") }

    /**
     * Context API activations carry the type context-activation, while the index's own carry none.
     */
    private fun List<Activation>.fromContextApi() = filter { it.type == "context-activation" }
    private fun List<Activation>.own() = filter { it.type == null }.map { it.externalId }

    @Test
    fun getActivationsIncludesTheContextApisResolvedActivation() = runBlocking {
        val content = distributionContent()
        // The connection opens in the background when the content is made.
        awaitConnection(content)

        val activations = content.getActivations(5_000)
        assertEquals(listOf("act-1"), activations.own())
        val fromContext = activations.fromContextApi().single()
        assertEquals("act-1", fromContext.externalId)
        assertEquals(listOf(Instance(TimeWindow(0, 10_000), JsonObject(mapOf("position" to JsonPrimitive("top"))))), fromContext.instances)
        // One populate request, for act-1, since this server is new for the test.
        assertEquals(listOf("act-1"), server.populatedIds)

        // 35 000 lies in no instance window of dist-1's activations, so the Context API answers
        // with no effect.
        assertEquals(emptyList<Any>(), content.getActivations(35_000).fromContextApi())
        // An instance window open at its end holds every later moment.
        assertEquals(listOf("act-2"), content.getActivations(70_000).fromContextApi().map { it.externalId })
        // Each getActivations call sent one context, three in all.
        assertEquals(3, server.contexts.size)
    }

    @Test
    fun eachCallTakesTheReplyToItsOwnContext() = runBlocking {
        val content = distributionContent()
        val client = awaitConnection(content)
        // A reply that comes when no call waits for it, as after a call that timed out.
        session(client)!!.send(Frame.Text("{}"))
        StandIn.await { !client.messageChannel.isEmpty }
        // Had the call taken that stale empty reply, it would find no Context API activation here.
        assertEquals("act-1", content.getActivations(5_000).fromContextApi().single().externalId)
    }

    @Test
    fun theConnectionOutlivesACancelledCallAndASecondConnect() = runBlocking {
        val content = distributionContent()
        val client = awaitConnection(content)
        val open = session(client)
        // The reply is taken away, so that the call still waits for it when it is cancelled.
        val reply = async(start = CoroutineStart.UNDISPATCHED) { client.messageChannel.receive() }
        val call = launch { content.getActivations(5_000) }
        reply.await()
        call.cancelAndJoin()
        // The cancelled call left the same session open and in place.
        assertSame(open, session(client))
        // As a caller that found no session, then waited while another opened one.
        client.establishConnection()
        assertSame(open, session(client))
    }

    @Test
    fun aDroppedSessionIsClosedAndReplaced() = runBlocking {
        val content = distributionContent()
        val client = awaitConnection(content)
        val dropped = session(client)!!
        // As after a reply that fails to decode.
        client.handleConnectionError(dropped)
        // The stand-in sees the dropped session close, then a new one open.
        StandIn.await { server.openConnections == 0 }
        awaitConnection(content)
        assertNotSame(dropped, session(client))
    }

    @Test
    fun aSessionThatTheServerClosesIsReplaced() = runBlocking {
        val content = distributionContent()
        awaitConnection(content)
        // The Context API restarts: it closes its sessions with a close frame and comes back on its port.
        server.close()
        // Reusing the old port lets the client reconnect to the same ctxApi URL.
        StubServer(port = Url(server.url).port).start().use { restarted ->
            awaitConnection(content, server = restarted)
            assertEquals("act-1", content.getActivations(5_000).fromContextApi().single().externalId)
        }
    }

    @Test
    fun theContextSentCarriesTheContentsEnvironment() = runBlocking {
        val config = GetContentConfig(distribution = DistributionIdentifier(clientId = "client-1"))
        // The extra arguments are the device type, the device OS and the user's city, as the
        // asserted environment shows.
        val content = ContentFactory.create(StandIn.app(server = server), config, "tv", "android", "Berlin")
        awaitConnection(content)
        content.getActivations(5_000)

        // single() holds because this test made one getActivations call on its own server.
        val environment = server.contexts.single()["environment"]!!.jsonObject
        fun value(vararg path: String) =
            path.fold<String, JsonObject?>(environment) { obj, key -> obj?.get(key) as? JsonObject }
        // The distribution id comes from the index that the client id lookup resolved, not from
        // the config.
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
        // throttled-key's payload sets a context frequency, so the second call, 1 000 later, sends
        // no context yet still answers the index's own activations.
        val throttled = getContent(StandIn.app("throttled-key", server)) { distribution = DistributionIdentifier(id = "dist-1") }
        awaitConnection(throttled)
        assertEquals(listOf("act-1"), throttled.getActivations(5_000).own())
        assertEquals(listOf("act-1"), throttled.getActivations(6_000).own())
        assertEquals(1, server.contexts.size)

        val unthrottled = getContent(StandIn.app("demo-key", server)) { distribution = DistributionIdentifier(id = "dist-1") }
        // Two connections now: the throttled content's and this one's.
        awaitConnection(unthrottled, connections = 2)
        unthrottled.getActivations(5_000)
        unthrottled.getActivations(6_000)
        // demo-key's context frequency is 0, so both calls send, taking the count from 1 to 3.
        assertEquals(3, server.contexts.size)
    }

    @Test
    fun anUnreachableContextApiLeavesTheEffectsSourcesAnswer() = runBlocking {
        // Port 1 on localhost refuses the connection.
        val app = StandIn.app(server = server) { apiUrlsMap.ctxApi = Url("https://localhost:1") }
        val content = getContent(app) { distribution = DistributionIdentifier(id = "dist-1") }
        assertEquals(listOf("act-1"), content.getActivations(5_000).own())
        // The call answers without Context API activations rather than failing.
        assertEquals(emptyList<Any>(), content.getActivations(5_000).fromContextApi())
    }
}
