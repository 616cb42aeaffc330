/*
 * A short app run against the stand-in server of stubs/: start the stand-in first, then
 * `mvn -q test-compile exec:exec@example` (see the README).
 */
package io.sourcesync.example

import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.sourcesync.sdk.analytics.DefaultPulseConfig
import io.sourcesync.sdk.analytics.Pulse
import io.sourcesync.sdk.analytics.PulsePlugin
import io.sourcesync.sdk.app.PlatformAppFactory
import io.sourcesync.sdk.app.pulse.PlatformPulseConfig
import io.sourcesync.sdk.app.pulse.PlatformPulsePlugin
import io.sourcesync.sdk.content.getContent
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.moment.plugin.request.DataTrackClient
import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData
import io.sourcesync.sdk.platform.DeviceInfo
import java.io.Closeable
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The media's data tracks: here, one scene a 10 s stretch. */
private object SceneTracks : DataTrackClient {
    override suspend fun getDataTracks(query: DataTrackQuery) =
        listOf(DataTrackTreeNodeData("scene", JsonPrimitive("scene ${query.start / 10_000 + 1}")))
}

fun main() {
    runBlocking {
        val standIn = System.getProperty("stub.url", "https://localhost:8443")
        val app = PlatformAppFactory.create("demo-key") {
            apiUrlsMap.platformApi = Url(standIn)
            apiUrlsMap.legacyApi = Url(standIn)
            apiUrlsMap.ctxApi = Url(standIn)
            defaultPulseUrls.clear()
            defaultPulseUrls.add("$standIn/1.0/pixel.gif")
        }
        println("App: ${app.keyPayload.name}, ${app.getGroupIdentifier()}")

        val content = getContent(app) {
            distribution = DistributionIdentifier(id = "dist-1")
            mediaId = "media-1"
            dataTrackClient = SceneTracks
        }
        println("Experience: ${content.indexData.distribution?.name}")
        // As a player starts playing: the Context API's connection opens in the background meanwhile.
        delay(2_000)
        for (time in listOf(5_000L, 35_000L)) {
            println("At $time ms, metadata: ${content.getMetadata(time).dataTracks}")
            val activations = content.getActivations(time).map { "${it.name} (${it.type ?: "experience"})" }
            println("At $time ms, activations: $activations")
        }

        // On the plain JVM there is no android.os.Build, so the device is given.
        val pixel = PlatformPulsePlugin(
            HttpClient(), app.pulseUrls, "example-app", "user-1",
            PlatformPulseConfig(screenName = "example", deviceInfo = DeviceInfo("JVM", System.getProperty("java.version"), "Java"))
        )
        val sent = CompletableDeferred<Unit>()
        val pulse = Pulse.create(DefaultPulseConfig(mutableListOf(pixel, object : PulsePlugin {
            // Plugins run in order: this one sees the event once the pixel has been sent.
            override suspend fun track(event: PulsePlugin.TrackEvent) { sent.complete(Unit) }
        })))
        pulse.track("example_run", buildJsonObject { put("utm_source", "readme") })
        sent.await()
        println("Tracked example_run")

        pulse.close()
        (app as Closeable).close()
    }
    exitProcess(0)
}
