/*
 * Stand-in server: a small replacement for the servers that the library talks to and that can't be
 * had here: the platform API (key, experiences, activations), the legacy API (production preview
 * data), the Context API (a WebSocket) and the pulse pixel. It serves all of them on one localhost
 * TLS port, each answer computed from the request and the data in stubs/data.json. It is no test
 * helper: `mvn -q test-compile exec:exec@stub` starts it on its own (see the README).
 */
package io.sourcesync.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class StubServer(
    private val data: JsonObject = Json.parseToJsonElement(File("stubs/data.json").readText()).jsonObject,
    private val keystorePath: String = System.getProperty("stub.keystore", "target/stub-tls.p12"),
    private val port: Int = 0,
) : AutoCloseable {
    /** The query parameters of each pixel hit. */
    val pixelHits = CopyOnWriteArrayList<Map<String, String>>()

    /** Each context received over the WebSocket. */
    val contexts = CopyOnWriteArrayList<JsonObject>()

    /** The external ids asked of /activations/populate, one entry a request. */
    val populatedIds = CopyOnWriteArrayList<String?>()

    /** WebSocket sessions open now. */
    private val sessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()

    /** WebSocket connections open now. */
    val openConnections get() = sessions.size

    private lateinit var server: EmbeddedServer<*, *>

    /** The base URL of every API here, e.g. https://localhost:8443 */
    lateinit var url: String
        private set

    fun start(): StubServer {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(keystorePath).inputStream().use { load(it, password) } }
        server = embeddedServer(Netty, configure = {
            sslConnector(keyStore, "localhost", { password }, { password }) {
                host = "localhost"
                port = this@StubServer.port
            }
        }) {
            install(WebSockets)
            routing {
                get("/key") {
                    val payload = data.obj("keys")[call.request.headers["X-API-Key"]]
                    if (payload == null) call.respondText("Unknown API key", status = HttpStatusCode.Unauthorized)
                    else call.respondJson(payload)
                }
                get("/experience/redirect/data") {
                    val params = call.request.queryParameters
                    call.respondIndex(data.list("experiences").find {
                        it.str("clientId") == params["clientId"] && it.str("organization") == params["organizationId"]
                    })
                }
                get("/experience/{id}/data") {
                    call.respondIndex(data.list("experiences").find { it.str("id") == call.parameters["id"] })
                }
                get("/productions/{id}/preview/data") {
                    call.respondIndex(data.list("productions").find { it.str("id") == call.parameters["id"] })
                }
                post("/activations/populate") {
                    val ids = Json.parseToJsonElement(call.receiveText()).jsonArray.map { it.jsonObject.str("externalId") }
                    populatedIds.addAll(ids)
                    val found = ids.mapNotNull { activation(it) }
                    if (found.isEmpty()) call.respondText("Not found", status = HttpStatusCode.NotFound)
                    else call.respondJson(JsonArray(found))
                }
                get("/1.0/pixel.gif") {
                    val hit = call.request.queryParameters.entries().associate { it.key to it.value.first() }
                    pixelHits.add(hit)
                    println("Pixel hit: $hit")
                    call.respondBytes(PIXEL_GIF, ContentType.Image.GIF)
                }
                webSocket("/") {
                    sessions.add(this)
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Text) continue
                            val context = Json.parseToJsonElement(frame.readText()).jsonObject
                            contexts.add(context)
                            send(Frame.Text(effectsFor(context).toString()))
                        }
                    } finally {
                        sessions.remove(this)
                    }
                }
            }
        }.start(wait = false)
        val actualPort = runBlocking { server.engine.resolvedConnectors().first().port }
        url = "https://localhost:$actualPort"
        return this
    }

    /**
     * The effects for a context: as "activation" content, each activation of the context's
     * distribution with an instance whose window holds moment.start.
     */
    private fun effectsFor(context: JsonObject): JsonObject {
        val distributionId = context.obj("environment").obj("distribution").str("id")
        val start = context.obj("moment")["start"]?.jsonPrimitive?.longOrNull ?: 0
        val experience = data.list("experiences").find { it.str("id") == distributionId }
        val content = buildJsonArray {
            experience?.let { activationsOf(it) }?.forEach { act ->
                act.list("instances").filter { instance ->
                    val window = instance.obj("when")
                    val from = window["start"]?.jsonPrimitive?.longOrNull ?: Long.MIN_VALUE
                    val to = window["end"]?.jsonPrimitive?.longOrNull ?: Long.MAX_VALUE
                    start in from..to
                }.forEach { instance ->
                    add(buildJsonObject {
                        put("type", "activation")
                        put("id", act.str("externalId"))
                        put("instance", instance)
                    })
                }
            }
        }
        return buildJsonObject {
            put("effects", buildJsonArray {
                if (content.isNotEmpty()) add(buildJsonObject {
                    put("type", "activation")
                    put("id", "context-effect")
                    put("content", content)
                })
            })
        }
    }

    private fun activation(externalId: String?): JsonObject? =
        data.list("activations").find { it.str("externalId") == externalId }

    private fun activationsOf(experience: JsonObject): List<JsonObject> =
        (experience["activations"] as? JsonArray)?.mapNotNull { activation(it.jsonPrimitive.content) } ?: emptyList()

    /** An experience's index data: its property, distribution and activations in full. */
    private suspend fun ApplicationCall.respondIndex(experience: JsonObject?) {
        if (experience == null) return respondText("Not found", status = HttpStatusCode.NotFound)
        respondJson(buildJsonObject {
            experience["property"]?.let { put("property", it) }
            experience["distribution"]?.let { put("distribution", it) }
            put("activations", JsonArray(activationsOf(experience)))
        })
    }

    private suspend fun ApplicationCall.respondJson(body: JsonElement) =
        respondText(body.toString(), ContentType.Application.Json)

    /** Stops the server, first closing its WebSocket sessions with a close frame, as a server going away does. */
    override fun close() {
        runBlocking { sessions.forEach { it.close(CloseReason(CloseReason.Codes.GOING_AWAY, "Server stopping")) } }
        server.stop(100, 1000)
    }

    private companion object {
        /** A 1x1 transparent GIF. */
        val PIXEL_GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7")

        fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())
        fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
        fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content
    }
}

/** Starts the stand-in on the port given as the first argument (default 8443) until it is stopped. */
fun main(args: Array<String>) {
    val server = StubServer(port = args.firstOrNull()?.toInt() ?: 8443).start()
    println("Stand-in server listening on ${server.url}")
    Thread.currentThread().join()
}
