/*
 * Verifies an app key against the platform API and exposes lazily built HTTP clients for the
 * platform, content, legacy, CDN and context endpoints. init calls verifyAppKey, which sends GET
 * /key through apiClient, decodes the payload, optionally merges override settings into it, marks
 * the app ACTIVE and then runs the onInitCompleted callback. The shared status field gates
 * getGroupIdentifier through checkStatus, so init must succeed before keyPayload is used. close
 * shuts down only the clients already created and marks the app CLOSED, after which init throws.
 */
package io.sourcesync.sdk.app

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.sourcesync.sdk.util.mergeWithSettings
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.Closeable
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class DefaultPlatformApp(
    private val appKey: String,
    val config: PlatformAppConfig
) : PlatformApp, Closeable {

    /**
     * Tolerant decoding: unknown keys are skipped, lenient syntax is accepted, and nulls for
     * non-null fields or unknown enum values fall back to property defaults where defaults exist.
     */
    override val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private val log: Logger = Logger(
        config = loggerConfigInit(platformLogWriter()),
        tag = this::class.simpleName ?: "UnknownClass"
    )

    /**
     * Set only by a successful verifyAppKey or by close; reading it before either throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var keyPayload: AppKeyPayload

    /**
     * Moves INACTIVE to ACTIVE on a verified key, and to CLOSED on close; CLOSED is never left.
     */
    private var status: Status = Status.INACTIVE

    /**
     * Built on first access only; this client and the context client send the X-API-Key header,
     * while the content, legacy and CDN clients get no extra headers.
     */
    private val lazyApiClient: Lazy<HttpClient> = lazy {
        createHttpClient(
            apiUrl = config.apiUrlsMap.platformApi,
            headers = mapOf("X-API-Key" to appKey)
        )
    }

    private val lazyContentApiClient: Lazy<HttpClient> = lazy {
        createHttpClient(config.apiUrlsMap.contentApi)
    }

    private val lazyLegacyApiClient: Lazy<HttpClient> = lazy {
        createHttpClient(config.apiUrlsMap.legacyApi)
    }

    private val lazyCdnApiClient: Lazy<HttpClient> = lazy {
        createHttpClient(config.apiUrlsMap.cdnApi)
    }

    private val lazyCtxApiClient: Lazy<HttpClient> = lazy {
        createContextHttpClient(ctxApi = config.apiUrlsMap.ctxApi)
    }

    override val isValid: Boolean
        get() = status == Status.ACTIVE

    override fun checkStatus() {
        if (status != Status.ACTIVE) {
            throw IllegalStateException("This app is not active. Status: $status")
        }
    }

    override val apiClient: HttpClient
        get() = lazyApiClient.value

    override val contentApiClient: HttpClient
        get() = lazyContentApiClient.value

    override val legacyApiClient: HttpClient
        get() = lazyLegacyApiClient.value

    override val cdnApiClient: HttpClient
        get() = lazyCdnApiClient.value

    override val ctxApiClient: HttpClient
        get() = lazyCtxApiClient.value

    override val pulseUrls: List<String>
        get() = config.defaultPulseUrls

    private fun createContextHttpClient(ctxApi: Url): HttpClient {
        val wsUrl = URLBuilder(ctxApi).run {
            protocol = URLProtocol.WSS
            build()
        }
        return createHttpClient(
            apiUrl = wsUrl,
            headers = mapOf("X-API-Key" to appKey)
        )
    }

    private fun createHttpClient(
        apiUrl: Url,
        headers: Map<String, String>? = null
    ): HttpClient {

        println("🌐 [KMP] Creating HttpClient for: $apiUrl")

        // A factory from config takes precedence and receives an empty map when no headers are
        // given; when it returns a client, none of the plugins below are installed.
        val customClient = config.createHttpClient?.invoke(apiUrl, headers ?: emptyMap())
        if (customClient != null) {
            return customClient
        }

        try {
            return platformHttpClient {

                install(WebSockets) {
                    // Set ping interval to keep connections alive
                    pingIntervalMillis = 20.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
                }

                println("✅ [KMP] WebSockets plugin installed")

                // Install timeout configuration
                install(HttpTimeout) {
                    // Values are milliseconds: 15 s per request, 10 s to connect, 15 s of socket
                    // inactivity.
                    requestTimeoutMillis = 15_000
                    connectTimeoutMillis = 10_000
                    socketTimeoutMillis = 15_000
                }

                // Set default request parameters for the API URL
                defaultRequest(createDefaultRequestForApiUrl(apiUrl, headers))

                println("✅ [KMP] HttpClient configured successfully")
            }
        } catch (e: Exception) {
            println("❌ [KMP] HttpClient creation failed: ${e.message}")
            throw e
        }
    }

    /**
     * checkStatus throws unless ACTIVE, which also guarantees keyPayload is set before it is read;
     * config.organizationId wins over the payload's organization id.
     */
    override fun getGroupIdentifier(): AppGroupIdentifier {
        checkStatus()
        return AppGroupIdentifier(
            config.organizationId ?: keyPayload.organizationObject?.id,
            keyPayload.legacyOrganizationId
        )
    }

    /**
     * Repeated calls on an active app skip verification but still run the onInitCompleted callback
     * each time.
     */
    override suspend fun init() {
        verifyAppKey()
        config.onInitCompleted?.invoke(this)
    }

    private suspend fun verifyAppKey() {
        // Already verified, so no second request is sent.
        if (status == Status.ACTIVE) {
            return
        }
        if (status == Status.CLOSED) {
            throw IllegalStateException("App is closed")
        }
        if (appKey.isEmpty()) {
            throw IllegalStateException("App key is required")
        }
        // The path is relative, so it is sent through apiClient, which is the client configured
        // with the platform API URL and the key header.
        val response = HttpStatement(HttpRequestBuilder().apply {
            url(urlString = "/key")
            method = HttpMethod.Get
        }, apiClient).execute()

        // Any non-2xx status throws with the status and body, leaving status INACTIVE so init can
        // be called again.
        if (response.status.isSuccess()) {
            try {
                val text = response.bodyAsText()
                log.d { "App key response: $text" }
                val payload = json.decodeFromString(AppKeyPayload.serializer(), text)
                // copy keeps every other payload field and replaces only value with the merged
                // settings.
                if (config.overrideSettings != null) {
                    val mergedAppSettings = mergeWithSettings(payload.value, config.overrideSettings)
                    keyPayload = payload.copy(value = mergedAppSettings)
                } else {
                    keyPayload = payload
                }
                // Set only after keyPayload is assigned, so isValid never reports true without a
                // payload.
                status = Status.ACTIVE
                log.d { "App is now active" }
            } catch (e: SerializationException) {
                val text = response.bodyAsText()
                throw IllegalStateException("Failed to parse app key payload. Status: ${response.status.value} Text: $text", e)
            } catch (e: Exception) {
                val text = response.bodyAsText()
                throw IllegalStateException("Failed to verify app key payload. Status: ${response.status.value} Text: $text", e)
            }
        } else {
            val text = response.bodyAsText()
            throw IllegalStateException("Invalid app key. Status: ${response.status} Text: $text")
        }
    }

    /**
     * isInitialized checks avoid creating a client just to close it.
     */
    override fun close() {
        if (lazyApiClient.isInitialized()) {
            apiClient.close()
        }
        if (lazyContentApiClient.isInitialized()) {
            contentApiClient.close()
        }
        if (lazyLegacyApiClient.isInitialized()) {
            legacyApiClient.close()
        }
        if (lazyCdnApiClient.isInitialized()) {
            cdnApiClient.close()
        }
        if (lazyCtxApiClient.isInitialized()) {
            ctxApiClient.close()
        }
        log.d { "Closed app" }
        // Keeps keyPayload initialized after closing, so later reads return the empty payload
        // instead of throwing.
        keyPayload = AppKeyPayload.empty()
        status = Status.CLOSED
    }

    enum class Status {
        INACTIVE,
        ACTIVE,
        CLOSED
    }
}
