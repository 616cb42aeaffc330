/*
 * Checks how a PlatformApp is made from an app key. A known key gives a valid app whose key
 * payload deep-merges the override settings into its stored value. An unknown key fails with the
 * server's 401, and an empty key fails before any request. It also checks which organization the
 * group identifier takes, that a closed app refuses status checks and re-initialization, and which
 * hosts each EnvType resolves to. Apps come from StandIn.app or PlatformAppFactory.create, each
 * configured through a builder lambda.
 */
package io.sourcesync.sdk.app

import io.ktor.http.Url
import io.sourcesync.sdk.StandIn
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformAppTest {

    @Test
    fun verifiesAKnownKeyAndMergesOverrideSettings() = runBlocking {
        var initialized: PlatformApp? = null
        val app = StandIn.app("demo-key") {
            // The override replaces only player.volume and adds extra, while the payload's
            // player.autoplay survives, so the merge goes into nested objects, as the expected
            // value below shows.
            overrideSettings = Json.parseToJsonElement("""{"player": {"volume": 9}, "extra": 1}""").jsonObject
            onInitCompleted = { initialized = it }
        }
        assertTrue(app.isValid)
        // onInitCompleted receives the very instance that was returned, not an equal copy.
        assertSame(app, initialized)
        assertEquals("Demo App", app.keyPayload.name)
        assertEquals("org-1", app.keyPayload.organizationObject?.id)
        assertEquals(
            Json.parseToJsonElement("""{"player": {"autoplay": true, "volume": 9}, "extra": 1}"""),
            app.keyPayload.value
        )
        assertEquals(0, app.keyPayload.contextFrequency)
        (app as Closeable).close()
    }

    @Test
    fun refusesAnUnknownOrEmptyKey() {
        val unknown = assertThrows(IllegalStateException::class.java) { runBlocking { StandIn.app("wrong-key") } }
        // The failure message for an unknown key carries the HTTP status, 401.
        assertTrue(unknown.message!!, unknown.message!!.contains("401"))
        // Pointed at a closed port: the key check comes before any request.
        val empty = assertThrows(IllegalStateException::class.java) {
            runBlocking { PlatformAppFactory.create("") { apiUrlsMap.platformApi = Url("https://localhost:1") } }
        }
        assertEquals("App key is required", empty.message)
    }

    @Test
    fun groupIdentifierTakesTheConfiguredOrganizationFirst() = runBlocking {
        val app = StandIn.app("demo-key")
        // With no organizationId configured, the payload's organization comes first; the second
        // part is the payload's legacy organization id.
        assertEquals(AppGroupIdentifier("org-1", "legacy-1"), app.getGroupIdentifier())
        // throttled-key's payload spells it legacy_org_id.
        val configured = StandIn.app("throttled-key") { organizationId = "org-configured" }
        assertEquals(AppGroupIdentifier("org-configured", "legacy-1"), configured.getGroupIdentifier())
    }

    @Test
    fun aClosedAppCannotBeUsedOrReactivated() = runBlocking {
        val app = StandIn.app("demo-key")
        (app as Closeable).close()
        assertThrows(IllegalStateException::class.java) { app.checkStatus() }
        val reinit = assertThrows(IllegalStateException::class.java) { runBlocking { app.init() } }
        assertEquals("App is closed", reinit.message)
    }

    @Test
    fun devEnvironmentResolvesTheDevUrls() {
        val urls = PlatformAppConfig.create(EnvType.DEV).apiUrlsMap
        assertEquals("platform-dev.vendor.example", urls.platformApi.host)
        assertEquals("ctx-dev.vendor.example", urls.ctxApi.host)
        assertEquals("api-dev.vendor.example", urls.legacyApi.host)
        assertEquals("platform.vendor.example", PlatformAppConfig.create(EnvType.PROD).apiUrlsMap.platformApi.host)
    }
}
