package io.sourcesync.sdk.app

import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.http.Url
import kotlinx.serialization.json.Json

/**
 * An application verified by its API key, holding the clients of the platform's APIs.
 */
interface PlatformApp {
    val json: Json

    /**
     * The verified key's payload, with the config's override settings merged in.
     */
    val keyPayload: AppKeyPayload

    val isValid: Boolean

    /**
     * Throws IllegalStateException unless the app is active.
     */
    fun checkStatus()

    val apiClient: HttpClient
    val contentApiClient: HttpClient
    val legacyApiClient: HttpClient
    val cdnApiClient: HttpClient
    val ctxApiClient: HttpClient

    val pulseUrls: List<String>

    fun getGroupIdentifier(): AppGroupIdentifier

    /**
     * Verifies the API key and activates the app.
     */
    suspend fun init()
}

internal fun createDefaultRequestForApiUrl(apiUrl: Url, apiHeaders: Map<String, String>?): DefaultRequest.DefaultRequestBuilder.() -> Unit {
    // This lambda runs when DefaultRequest applies it, not when this function is called.
    return {
        try {
            apiHeaders?.forEach { (key, value) ->
                headers[key] = value
            }

            // Basic URL configuration
            url.host = apiUrl.host
            url.protocol = apiUrl.protocol
            // Port 0 stands for the protocol's default, so the port is left untouched.
            if (apiUrl.port != 0) { // 0 means default port
                url.port = apiUrl.port
            }

            println("✅ [KMP] Default request configured for ${apiUrl.host}")
        } catch (e: Exception) {
            println("❌ [KMP] Default request configuration failed: ${e.message}")
            // Rethrown after logging so a bad setup still fails.
            throw e
        }
    }
}
