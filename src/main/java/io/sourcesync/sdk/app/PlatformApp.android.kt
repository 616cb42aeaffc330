/*
 * Builds Ktor HttpClient instances on the OkHttp engine with the caller's configuration.
 */
package io.sourcesync.sdk.app

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

internal fun platformHttpClient(config: HttpClientConfig<*>.() -> Unit): HttpClient {
    return HttpClient(OkHttp, config)
}
