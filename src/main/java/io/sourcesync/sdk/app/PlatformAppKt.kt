package io.sourcesync.sdk.app

import io.ktor.client.plugins.DefaultRequest
import io.ktor.http.Url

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
