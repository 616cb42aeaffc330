package io.sourcesync.sdk.analytics

import io.ktor.client.HttpClient
import io.sourcesync.sdk.StandIn
import io.sourcesync.sdk.app.pulse.PlatformPulseConfig
import io.sourcesync.sdk.app.pulse.PlatformPulsePlugin
import io.sourcesync.sdk.platform.DeviceInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PulseTest {

    @Test
    fun aTrackedEventReachesThePixelWithItsParameters() = runBlocking {
        val app = StandIn.app()
        val plugin = PlatformPulsePlugin(
            HttpClient(), app.pulseUrls, "app-42", "user-7",
            PlatformPulseConfig(
                screenName = "home",
                timezone = TimeZone.of("Asia/Kolkata"),
                deviceInfo = DeviceInfo(model = "Pixel 7", osVersion = "14", platform = "Android"),
                utmParameters = UtmParameters(source = "config-source", medium = "config-medium")
            )
        )
        val pulse = Pulse.create(DefaultPulseConfig(mutableListOf(plugin)))
        // The expected hit below shows three things: the payload's utm_source wins over the
        // config's, the empty utm_term is dropped, and utm_medium comes from the config.
        val payload = buildJsonObject { put("utm_source", "event-source"); put("utm_term", ""); put("title", "Demo") }
        pulse.track("video_start", payload, 1234L)
        // Taken before the call without a timestamp, so it bounds the ts that Pulse fills in for
        // video_stop.
        val before = System.currentTimeMillis()
        pulse.track("video_stop", null)
        val hits = StandIn.server.pixelHits
        // The pixel hits arrive asynchronously, so the test polls the recorded hits until the
        // later event shows up.
        StandIn.await { hits.any { it["ev"] == "video_stop" && it["id"] == "app-42" } }

        // ts is the explicit 1234. tz is 330 because Asia/Kolkata is UTC+5:30, i.e. 5 * 60 + 30
        // minutes. ua joins the platform, the model with its space turned into an underscore, and
        // the OS version.
        assertEquals(
            mapOf(
                "id" to "app-42", "ev" to "video_start", "v" to "1.0.0", "ts" to "1234", "ua" to "Android/Pixel_7 (14)",
                "tz" to "330", "uid" to "user-7", "dl" to "home", "ed" to payload.toString(),
                "utm_source" to "event-source", "utm_medium" to "config-medium"
            ),
            hits.single { it["ev"] == "video_start" }
        )
        val stop = hits.single { it["ev"] == "video_stop" }
        assertTrue(stop["ts"]!!.toLong() in before..System.currentTimeMillis())
        // Without a payload the hit has no ed key, but the config's UTM values still appear.
        assertEquals(setOf("id", "ev", "v", "ts", "ua", "tz", "uid", "dl", "utm_source", "utm_medium"), stop.keys)
        pulse.close()
    }

    @Test
    fun trackRefusesABlankNameAndAClosedPulse() = runBlocking<Unit> {
        val pulse = Pulse.create(DefaultPulseConfig())
        assertThrows(IllegalArgumentException::class.java) { runBlocking { pulse.track(" ", null, null) } }
        pulse.close()
        assertThrows(PulseClosedException::class.java) { runBlocking { pulse.track("after-close", null, null) } }
    }

    @Test
    fun aFailingPluginReachesOnErrorWhileTheNextStillTracks() = runBlocking {
        val failing = object : PulsePlugin {
            override suspend fun track(event: PulsePlugin.TrackEvent) = throw IllegalStateException("down")
        }
        val next = object : PulsePlugin, AutoCloseable {
            val received = CompletableDeferred<PulsePlugin.TrackEvent>()
            var closed = false
            override suspend fun track(event: PulsePlugin.TrackEvent) { received.complete(event) }
            override fun close() { closed = true }
        }
        val errors = CopyOnWriteArrayList<Throwable>()
        val pulse = Pulse.create(DefaultPulseConfig(mutableListOf(failing, next), onError = { errors.add(it) }))
        pulse.track("tap", null, 5L)

        assertEquals(PulsePlugin.TrackEvent("tap", null, 5L), withTimeout(10_000) { next.received.await() })
        // The plugin's exception reaches onError wrapped in PulsePluginException, with the
        // original as its cause.
        assertEquals("down", (errors.single() as PulsePluginException).cause?.message)
        pulse.close()
        // close also closes a plugin that implements AutoCloseable.
        assertTrue(next.closed)
    }

    @Test
    fun closeDeliversTheEventsStillQueued() = runBlocking {
        val delivered = CopyOnWriteArrayList<String>()
        val slow = object : PulsePlugin {
            override suspend fun track(event: PulsePlugin.TrackEvent) { delay(50); delivered.add(event.eventName) }
        }
        val pulse = Pulse.create(DefaultPulseConfig(mutableListOf(slow)))
        listOf("a", "b", "c").forEach { pulse.track(it, null, 1L) }
        // Each event takes 50 ms, so the list would be incomplete here unless close delivered the
        // queue. The order a, b, c shows that tracking order is kept.
        pulse.close()
        assertEquals(listOf("a", "b", "c"), delivered)
    }
}
