/*
 * Under Robolectric, checks that a default PlatformPulseConfig takes its DeviceInfo from the
 * shadowed Build values, joining manufacturer and model with a space. It also checks that each
 * config gets its own sessionId in canonical UUID form.
 */
package io.sourcesync.sdk.app.pulse

import io.sourcesync.sdk.platform.DeviceInfo
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PlatformPulseConfigAndroidTest {
    @Test
    fun defaultDeviceInfoComesFromBuild() {
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Rocket 9")
        ShadowBuild.setVersionRelease("15.7")

        val config = PlatformPulseConfig()

        assertEquals(DeviceInfo(model = "Acme Rocket 9", osVersion = "15.7", platform = "Android"), config.deviceInfo)
        assertEquals(config.sessionId, UUID.fromString(config.sessionId).toString())
        assertNotEquals(config.sessionId, PlatformPulseConfig().sessionId)
    }
}
