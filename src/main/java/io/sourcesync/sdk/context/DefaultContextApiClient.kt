package io.sourcesync.sdk.context

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.sourcesync.sdk.app.DefaultPlatformApp
import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.content.BaseContent
import io.sourcesync.sdk.content.GetContentConfig
import io.sourcesync.sdk.moment.TimeInterval
import io.sourcesync.sdk.resource.DefaultSourceApiClient
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * WebSocket-based implementation of the ContextApiClient interface.
 * 
 * This implementation manages persistent WebSocket connections to the Context API
 * and provides real-time effects processing.
 */
class DefaultContextApiClient(
    private val platformApp: PlatformApp,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : ContextApiClient {
    internal val log = Logger(loggerConfigInit(platformLogWriter()), DefaultContextApiClient::class.simpleName ?: "UnknownClass")
    // SupervisorJob keeps one failing listener or reconnect coroutine from cancelling the others.
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = platformApp.ctxApiClient

    // This cast throws ClassCastException during construction if platformApp is any PlatformApp
    // other than DefaultPlatformApp.
    private val ctxUrl = (platformApp as DefaultPlatformApp).config.apiUrlsMap.ctxApi
    private val connectionMutex = Mutex()
    // Replies carry no request id: one request at a time waits for its reply, and a reply that came
    // after its request gave up is dropped before the next request is sent.
    private val requestMutex = Mutex()

    // Whether a connection attempt is currently in progress
    @Volatile
    private var isConnecting = false
    // Connection state management
    @Volatile
    private var webSocketSession: DefaultClientWebSocketSession? = null

    // Channel for WebSocket message handling
    internal val messageChannel = Channel<String>(Channel.UNLIMITED)

    private val wsUrl = URLBuilder(ctxUrl).apply {
        protocol = URLProtocol.WSS
    }.build()

    private companion object {
        const val WEBSOCKET_TIMEOUT_SECONDS = 30L
        const val MAX_RECONNECT_ATTEMPTS = 3
        const val RECONNECT_DELAY_MS = 1000L
    }

    init {
        // Start connection in background
        coroutineScope.launch {
            // Connecting starts at construction so that the first getEffects call may already find
            // a session.
            ensureConnection()
        }
    }

    /**
     * Establishes the WebSocket connection with retry logic
     */
    internal suspend fun establishConnection() {
        connectionMutex.withLock {
            // This return leaves establishConnection entirely, and withLock releases the mutex. A
            // caller that waited for the lock while another opened a session keeps that session.
            if (isConnecting || webSocketSession != null) return

            var attempts = 0
            while (attempts < MAX_RECONNECT_ATTEMPTS) {
                try {
                    isConnecting = true
                    log.d { "Attempting WebSocket connection (attempt ${attempts + 1})" }

                    // Close existing connection if any
                    closeCurrentSession()

                    val newSession = httpClient.webSocketSession(wsUrl.toString())
                    webSocketSession = newSession

                    // Start message listener
                    startMessageListener(newSession)

                    log.d { "WebSocket connection established successfully" }
                    return
                } catch (e: Exception) {
                    attempts++
                    log.e(e) { "WebSocket connection attempt $attempts failed: ${e.message}" }

                    if (attempts < MAX_RECONNECT_ATTEMPTS) {
                        // The wait grows with each failure: 1000 ms after the first, 2000 ms after
                        // the second, and no wait after the third, which ends the loop.
                        delay(RECONNECT_DELAY_MS * attempts) // Linear backoff
                    }
                } finally {
                    // This runs after the catch block, so isConnecting stays true during the
                    // backoff delay that ensureConnection can observe.
                    isConnecting = false
                }
            }

            log.e { "Failed to establish WebSocket connection after $MAX_RECONNECT_ATTEMPTS attempts" }
        }
    }

    /**
     * Closes the current WebSocket session safely
     */
    private suspend fun closeCurrentSession() {
        try {
            webSocketSession?.close()
        } catch (e: Exception) {
            log.w { "Error closing existing WebSocket session: ${e.message}" }
        } finally {
            webSocketSession = null
        }
    }

    /**
     * Forwards incoming text frames of the session to the message channel
     */
    private fun startMessageListener(session: DefaultClientWebSocketSession) {
        coroutineScope.launch {
            try {
                for (frame in session.incoming) {
                    if (frame is Frame.Text) {
                        // Non-text frames are dropped.
                        messageChannel.send(frame.readText())
                    }
                }
                // The server closed the session: it is dropped and replaced as after an error.
                handleConnectionError(session)
            } catch (e: Exception) {
                handleConnectionError(session)
            }
        }
    }

    /**
     * Handles connection errors and triggers reconnection
     */
    internal fun handleConnectionError(session: DefaultClientWebSocketSession) {
        // Only the session in use is dropped, so a session that ends after it was replaced leaves
        // its successor alone. It is cleared at once, so that no request takes it, and cancelled,
        // so that its socket closes and its listener stops feeding the message channel.
        if (session !== webSocketSession) return
        webSocketSession = null
        session.cancel()
        // Schedule reconnection
        coroutineScope.launch {
            delay(RECONNECT_DELAY_MS)
            // Each scheduled reconnect gets its own full set of MAX_RECONNECT_ATTEMPTS tries.
            establishConnection()
        }
    }

    override suspend fun getEffects(
        content: BaseContent,
        context: Context,
        sourceApiClient: DefaultSourceApiClient
    ): EffectsResponse {
        // This throws only when the caller is cancelled; every failure path returns an empty
        // EffectsResponse.
        return try {
            // 1. Ensure WebSocket connection is established
            ensureConnection()

            // 2. Try WebSocket approach first
            val websocketResult = getEffectsViaWebSocket(content, context, sourceApiClient)

            // 3. If successful, return result
            websocketResult ?: run {
                // 4. Otherwise return an empty response
                log.w { "WebSocket unavailable, falling back to HTTP" }

                EffectsResponse(emptyList())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e(e) { "Error in getEffects: ${e.message}" }
            EffectsResponse(emptyList())
        }
    }

    /**
     * Ensures WebSocket connection is active, reconnecting if necessary
     */
    private suspend fun ensureConnection() {
        if (webSocketSession == null && !isConnecting) {
            establishConnection()
        }
    }

    private suspend fun getEffectsViaWebSocket(
        content: BaseContent,
        context: Context,
        sourceApiClient: DefaultSourceApiClient
    ): EffectsResponse? {
        return webSocketSession?.let { session ->
            try {
                // The 30 second limit covers enrichment, sending and waiting. On timeout this
                // yields null, and getEffects turns that into an empty response.
                withTimeoutOrNull(WEBSOCKET_TIMEOUT_SECONDS.seconds) {
                    val enrichedContext = enrichContext(content, context)
                    val jsonMessage = json.encodeToString(Context.serializer(), enrichedContext)
                    log.d { "Sending context via WebSocket: $jsonMessage" }
                    val responseText = requestMutex.withLock {
                        while (messageChannel.tryReceive().isSuccess) continue
                        session.send(Frame.Text(jsonMessage))

                        // Wait for response
                        messageChannel.receive()
                    }
                    log.d { "Received WebSocket response: $responseText" }
                    val response = json.decodeFromString(EffectsResponse.serializer(), responseText)

                    // Process and return the results
                    processEffectsResponse(sourceApiClient, response, context.moment)
                }
            } catch (e: CancellationException) {
                // The caller was cancelled: the connection is left as it is.
                throw e
            } catch (e: Exception) {
                // Any failure lands here, including a response that fails to decode, and each one
                // drops the session and schedules a reconnect.
                log.e(e) { "WebSocket communication error: ${e.message}" }

                // Handle connection error
                handleConnectionError(session)

                // Let the caller handle the missing result
                null
            }
        }
    }

    private suspend fun getEffectsViaHttp(
        content: BaseContent,
        context: Context,
        sourceApiClient: DefaultSourceApiClient
    ): EffectsResponse {
        try {
            // 1. Enrich the context
            val enrichedContext = enrichContext(content, context)

            // 2. Build the POST request
            val statement = HttpStatement(
                builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url {
                        takeFrom(ctxUrl)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(enrichedContext)
                },
                client = httpClient
            )

            // Execute the statement to get the response
            val response = statement.execute()

            // 3. Parse response using standard approach
            if (response.status.isSuccess()) {

                val effectsResponse = if (response.contentType() == ContentType.Application.Json) {
                    response.body<EffectsResponse>()
                } else {
                    val body = response.body<String>()
                    json.decodeFromString(EffectsResponse.serializer(), body)
                }

                // 4. Resolve all activations in the response
                return processEffectsResponse(sourceApiClient, effectsResponse, context.moment)
            } else {
                log.e { "HTTP request failed with status: ${response.status}" }
                return EffectsResponse(emptyList())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e(e) { "HTTP fallback error: ${e.message}" }
            return EffectsResponse(emptyList())
        }
    }

    /**
     * Enriches the environment section of the context with information from the content.
     */
    private fun enrichContext(content: BaseContent, context: Context): Context {
        return try {
            // Convert context to JSON object
            val contextJson = json.encodeToString(Context.serializer(), context)
            // The context is round-tripped through JSON so that only its serialized fields are
            // edited. If any step fails, the original context is returned unchanged.
            val contextObj = json.parseToJsonElement(contextJson).jsonObject.toMutableMap()

            // Enrich environment section
            val envObj = contextObj["environment"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            enrichEnvironmentWithContent(envObj, content)
            contextObj["environment"] = JsonObject(envObj)

            // Convert back to Context
            json.decodeFromString(Context.serializer(), JsonObject(contextObj).toString())
        } catch (e: Exception) {
            log.e(e) { "Error enriching context: ${e.message}" }
            context
        }
    }

    /**
     * Adds property, distribution, media, device and user data from the content to the environment section.
     */
    private fun enrichEnvironmentWithContent(env: MutableMap<String, JsonElement>, content: BaseContent) {
        // Every section is written back even when nothing was added, so missing property,
        // distribution, media, device and user.location entries become empty objects. env is
        // mutated in place, so sections written before an exception are kept.
        try {
            // Enrich property
            val propertyObj = env["property"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            content.indexData.property?.id?.let { propertyId ->
                propertyObj["id"] = JsonPrimitive(propertyId)
            }
            env["property"] = JsonObject(propertyObj)

            // Enrich distribution
            val distObj = env["distribution"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            content.indexData.distribution?.id?.let { distId ->
                distObj["id"] = JsonPrimitive(distId)
            }
            env["distribution"] = JsonObject(distObj)

            // Enrich media
            val mediaObj = env["media"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            // If config is not a GetContentConfig, clientId, device and city are skipped.
            val mediaConfig = content.config as? GetContentConfig

            mediaConfig?.distribution?.clientId?.let { clientId ->
                mediaObj["clientId"] = JsonPrimitive(clientId)
            }

            // The media title is taken from the distribution name.
            content.indexData.distribution?.name?.let { title ->
                mediaObj["title"] = JsonPrimitive(title)
            }

            env["media"] = JsonObject(mediaObj)

            // Enrich device
            val deviceObj = env["device"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            mediaConfig?.environment?.device?.let { device ->
                device.type?.let { deviceType ->
                    deviceObj["type"] = JsonPrimitive(deviceType)
                }

                device.os?.let { deviceOS ->
                    deviceObj["os"] = JsonPrimitive(deviceOS)
                }
            }

            env["device"] = JsonObject(deviceObj)

            // Enrich user
            val userObj = env["user"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            val locationObj = userObj["location"]?.jsonObject?.toMutableMap() ?: mutableMapOf()

            mediaConfig?.environment?.user?.location?.city?.let { cityName ->
                locationObj["city"] = JsonPrimitive(cityName)
            }

            userObj["location"] = JsonObject(locationObj)
            env["user"] = JsonObject(userObj)
        } catch (e: Exception) {
            log.e(e) { "Error enriching environment: ${e.message}" }
        }
    }

    /**
     * Process the response from the context API by finding and resolving the first activation.
     */
    private suspend fun processEffectsResponse(sourceApiClient: DefaultSourceApiClient, effectsResponse: EffectsResponse, moment: Context.MomentInterval): EffectsResponse {
        try {
            // 1. Validate response structure
            val effects = effectsResponse.effects
            // Only the first effect is examined, and it must start with an activation.
            if (effects.isNullOrEmpty()) {
                log.d { "Empty effects response" }
                return EffectsResponse(emptyList())
            }

            val effectContent = effects.firstOrNull()?.content
            if (effectContent.isNullOrEmpty()) {
                log.d { "No content in first effect" }
                return EffectsResponse(emptyList())
            }

            // 2. Check if first content is an activation
            val firstContent = effectContent.firstOrNull()
            if (firstContent !is EffectContentActivation) {
                log.d { "First content is not an activation" }
                return EffectsResponse(emptyList())
            }

            // 3. Resolve the activation using SourceApiClient
            return resolveActivation(sourceApiClient, effectContent, moment)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e(e) { "Error processing effects response: ${e.message}" }
            return EffectsResponse(emptyList())
        }
    }

    /**
     * Resolves activations from the content list.
     */
    private suspend fun resolveActivation(sourceApiClient: DefaultSourceApiClient, content: List<EffectContent>, moment: Context.MomentInterval): EffectsResponse {
        try {
            // 1. Find and filter activations within time interval
            val timeInterval = TimeInterval(moment.start, moment.duration)
            val filteredContent = filterActivationsWithinTimeInterval(content, timeInterval)

            if (filteredContent.isEmpty()) {
                log.d { "No activations within time interval" }
                return EffectsResponse(emptyList())
            }

            // 2. Take first valid activation
            val firstActivation = filteredContent.first() as EffectContentActivation

            // 3. Get activation ID from effect content
            val activationId = firstActivation.activationId
            val instance = firstActivation.instance

            // 4. Call SourceApiClient to resolve the activation
            val resolvedActivation = sourceApiClient.getActivation(activationId)
            // The object returned by getActivation is modified in place before it is wrapped.
            resolvedActivation.type = "context-activation"
            resolvedActivation.instances = listOf(instance)

            // 5. Create the response structure
            val resolvedEffectContent = EffectContentActivationResolved(
                contentType = "activation-resolved",
                activation = resolvedActivation,
                instance = instance
            )

            val effect = Effect(
                type = "activation",
                action = "context-activation",
                content = listOf(resolvedEffectContent)
            )

            return EffectsResponse(listOf(effect))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.e(e) { "Error resolving activation: ${e.message}" }
            return EffectsResponse(emptyList())
        }
    }

    /**
     * Filters activation effect content items that are within the specified time interval.
     */
    private fun filterActivationsWithinTimeInterval(
        content: List<EffectContent>,
        timeInterval: TimeInterval
    ): List<EffectContent> {
        // An activation is kept when the moment's start lies between when.start and when.end,
        // inclusive at both ends; the moment's duration is ignored. For example, with a range of
        // 10 to 20, a start of 20 passes and 21 fails. A null start or end leaves that side
        // unbounded.
        return content.filter { effectContent ->
            // Check if it's an activation
            if (effectContent !is EffectContentActivation) return@filter false

            val whenTimeRange = effectContent.instance.`when` ?: return@filter false

            // Check if time interval is within range
            timeInterval.start >= (whenTimeRange.start ?: Long.MIN_VALUE) &&
                    timeInterval.start <= (whenTimeRange.end ?: Long.MAX_VALUE)
        }
    }

    override fun close() {
        try {
            // The scope is cancelled first so that a listener failing during the close below
            // cannot launch a reconnect.
            coroutineScope.cancel()
            // This blocks the calling thread until the session close finishes.
            runBlocking {
                // After the channel is closed, any pending or later receive fails, which surfaces
                // as a WebSocket communication error.
                messageChannel.close()
                closeCurrentSession()
            }
            log.d { "ContextApiClient closed successfully" }
        } catch (e: Exception) {
            log.e(e) { "Error closing ContextApiClient: ${e.message}" }
        }
    }
}
