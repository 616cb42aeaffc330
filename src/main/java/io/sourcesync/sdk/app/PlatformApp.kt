package io.sourcesync.sdk.app

import io.ktor.client.HttpClient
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
