/*
 * Sends analytics track events as HTTP GET requests whose query string carries the event's fields.
 * track turns each event into a flat string map through toMap, then sends that same map to every
 * base URL in order, one request at a time. toMap combines the plugin's appId and userId, the
 * PlatformPulseConfig, and the event payload, using getUtmParameterFromJsonObject and
 * getOffsetMinutes. The top-level factory functions build the config by applying an optional block
 * to a fresh PlatformPulseConfig.
 */
package io.sourcesync.sdk.app.pulse

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.isSuccess
import io.sourcesync.sdk.BuildConfig
import io.sourcesync.sdk.analytics.PulsePlugin
import io.sourcesync.sdk.analytics.UtmParameters
import io.sourcesync.sdk.platform.toUserAgentString
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pulse Plugin for Source
 *
 * @property baseUrls pulse server base urls
 * @property appId application id. e.g. 12345
 * @property userId user's id, can be anonymous user with generated id
 */
class PlatformPulsePlugin(
    private val httpClient: HttpClient,
    val baseUrls: List<String>,
    var appId: String,
    var userId: String? = null,
    val config: PlatformPulseConfig,
) : PulsePlugin {
    /**
     * The tag falls back to "UnknownClass" only when simpleName is null.
     */
    private val logger =
        Logger(
            loggerConfigInit(platformLogWriter()),
            PlatformPulsePlugin::class.simpleName ?: "UnknownClass",
        )

    override suspend fun track(event: PulsePlugin.TrackEvent) {
        // Built once per event, so every base URL receives identical parameters.
        val parameters: Map<String, String> = toMap(event)
        // No exception is caught here, so a failed request stops the loop and the remaining URLs
        // are not contacted.
        for (url in baseUrls) {

            // append adds to any query parameters already in the base URL rather than replacing
            // them, and encoding is applied when the string is built.
            val urlBuilder =
                URLBuilder(url).apply {
                    for ((key, value) in parameters) {
                        this.parameters.append(key, value)
                    }
                }

            logger.d("Pulse URL: $urlBuilder")

            val request =
                HttpRequestBuilder().apply {
                    url(urlBuilder.buildString())
                    method = HttpMethod.Get
                }

            // Each request finishes before the next URL is tried.
            val response: HttpResponse = httpClient.prepareRequest(request).execute()
            logger.d("API Response status: ${response.status.value}")

            // A non-2xx status is only logged and is not thrown, so the other URLs are still sent.
            if (!response.status.isSuccess()) {
                logger.e("Failed to send Pulse event: ${response.status}")
            } else {
                val responseBody = response.toString()
                // The text is cut to 500 characters, and "..." is added only when something was
                // removed.
                logger.d("Pulse Response body: ${responseBody.take(500)}${if (responseBody.length > 500) "..." else ""}")
            }
        }
    }

    fun toMap(event: PulsePlugin.TrackEvent): Map<String, String> {
        // Reads the UTM values only from top-level string-like payload keys.
        val payloadUtmParams = event.payload?.let { getUtmParameterFromJsonObject(it) }
        // Config values come first in the list and payload values second, and UtmParameters.merge
        // combines them.
        val utm = UtmParameters.merge(listOfNotNull(config.utmParameters, payloadUtmParams))

        // These six keys are always sent, even when a value is empty.
        val sdkParams =
            mapOf<String, String>(
                "id" to appId,
                "ev" to event.eventName,
                "v" to BuildConfig.RELEASE_VERSION,
                "ts" to event.timestamp.toString(),
                "ua" to config.deviceInfo.toUserAgentString(),
                "tz" to getOffsetMinutes(config.timezone).toString(),
            )

        // Keys whose value is empty are dropped. For example, a null userId leaves no "uid" key at
        // all.
        val optionalParams = mapOf(
            "uid" to (userId ?: ""),
            "dl" to (config.screenName ?: ""),
            "ed" to (event.payload?.let { Json.encodeToString(JsonObject.serializer(), it) } ?: ""),
            "utm_source" to (utm.source ?: ""),
            "utm_medium" to (utm.medium ?: ""),
            "utm_term" to (utm.term ?: ""),
            "utm_content" to (utm.content ?: ""),
            "utm_campaign" to (utm.campaign ?: ""),
        ).filter { it.value.isNotEmpty() }

        // The two maps share no key, so nothing is overwritten.
        return sdkParams + optionalParams
    }
}

/**
 * Pulse Plugin for Platform SDK
 *
 * @param baseUrls pulse server base urls
 * @param appId application id. e.g. 12345
 * @param userId user's id, can be anonymous user with generated id
 * @param block optional configuration applied to the [PlatformPulseConfig]
 */
fun PlatformPulsePlugin(
    baseUrls: List<String>,
    appId: String,
    userId: String? = null,
    block: (PlatformPulseConfig.() -> Unit)? = null,
) = PlatformPulsePlugin(
    httpClient = HttpClient(),
    baseUrls = baseUrls,
    appId = appId,
    userId = userId,
    block = block,
)

/**
 * Pulse Plugin for Platform SDK
 *
 * @param httpClient HTTP client for network communication
 * @param baseUrls pulse server base urls
 * @param appId application id. e.g. 12345
 * @param userId user's id, can be anonymous user with generated id
 * @param block optional configuration applied to the [PlatformPulseConfig]
 */
fun PlatformPulsePlugin(
    httpClient: HttpClient,
    baseUrls: List<String>,
    appId: String,
    userId: String? = null,
    block: (PlatformPulseConfig.() -> Unit)? = null,
) = PlatformPulsePlugin(
    httpClient = httpClient,
    baseUrls = baseUrls,
    appId = appId,
    userId = userId,
    config = PlatformPulseConfig().apply { block?.invoke(this) },
)

/**
 * A missing or non-primitive key yields a null field.
 */
fun getUtmParameterFromJsonObject(jsonObject: JsonObject): UtmParameters {
    return UtmParameters(
        source = jsonObject["utm_source"]?.getStringSafely(),
        medium = jsonObject["utm_medium"]?.getStringSafely(),
        term = jsonObject["utm_term"]?.getStringSafely(),
        content = jsonObject["utm_content"]?.getStringSafely(),
        campaign = jsonObject["utm_campaign"]?.getStringSafely(),
    )
}

fun JsonElement.getStringSafely(): String? {
    // JSON null gives null, while numbers and booleans give their literal text, such as "5" or
    // "true".
    return when (this) {
        is JsonPrimitive -> this.contentOrNull
        else -> null
    }
}

fun getOffsetMinutes(timeZone: TimeZone): Int {
    val now = Clock.System.now()
    // The offset is taken at the current instant, so it follows daylight saving. Division
    // truncates toward zero: +05:30 is 19800 s, giving 330, and −03:30 is −12600 s, giving −210.
    return timeZone.offsetAt(now).totalSeconds / 60
}
