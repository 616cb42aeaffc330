@file:JvmName("PlatformPulsePluginKt")

package io.sourcesync.sdk.app.pulse

import io.ktor.client.HttpClient
import io.sourcesync.sdk.analytics.UtmParameters
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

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
 * A missing key or a value that is not a primitive gives a null field.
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

/**
 * Numbers and booleans give their text, e.g. 5 gives "5". JSON null, objects and arrays give null.
 */
fun JsonElement.getStringSafely(): String? {
    return when (this) {
        is JsonPrimitive -> this.contentOrNull
        else -> null
    }
}

/**
 * The offset is taken at the current instant, so daylight saving applies as of the call. Integer
 * division truncates toward zero: +05:30 is 19800 s, giving 330, and -03:30 gives -210.
 */
fun getOffsetMinutes(timeZone: TimeZone): Int {
    val now = Clock.System.now()
    return timeZone.offsetAt(now).totalSeconds / 60
}
