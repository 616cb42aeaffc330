package io.sourcesync.sdk.context

import io.ktor.client.HttpClient
import io.sourcesync.sdk.app.PlatformApp

fun ContextApiClient.Companion.create(
    app: PlatformApp,
    // Will use default client if ctxApiClient from app if this is not provided
    httpClient: HttpClient? = null
): ContextApiClient {
    // check initialized
    app.checkStatus()
    // A passed httpClient takes precedence over app.ctxApiClient. app.json is always used.
    return DefaultContextApiClient(httpClient ?: app.ctxApiClient, app.json)
}
