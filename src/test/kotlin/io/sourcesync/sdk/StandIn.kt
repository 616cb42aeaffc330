package io.sourcesync.sdk

import io.ktor.http.Url
import io.sourcesync.sdk.app.EnvType
import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.app.PlatformAppConfig
import io.sourcesync.sdk.app.PlatformAppFactory
import io.sourcesync.stubs.StubServer

/**
 * The stand-in server of stubs/, started once for the tests that don't count its requests, and
 * apps pointed at a stand-in through the settings that an app uses.
 */
object StandIn {
    val server: StubServer by lazy { StubServer().start() }

    suspend fun app(
        key: String = "demo-key",
        server: StubServer = this.server,
        block: PlatformAppConfig.() -> Unit = {}
    ): PlatformApp = PlatformAppFactory.create(key, EnvType.PROD) {
        pointAt(server.url)
        block()
    }

    fun PlatformAppConfig.pointAt(url: String) {
        apiUrlsMap.platformApi = Url(url)
        apiUrlsMap.contentApi = Url(url)
        apiUrlsMap.legacyApi = Url(url)
        apiUrlsMap.cdnApi = Url(url)
        apiUrlsMap.ctxApi = Url(url)
        defaultPulseUrls.clear()
        defaultPulseUrls.add("$url/1.0/pixel.gif")
    }

    /** Waits, up to 10 s, until [condition] holds. */
    fun await(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }
}
