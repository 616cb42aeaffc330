/*
 * Holds pulse settings, each taking a default when not given: build version, screen name,
 * timezone, device details, UTM parameters, a mobile flag and a session id.
 */
package io.sourcesync.sdk.app.pulse

import io.sourcesync.sdk.BuildConfig
import io.sourcesync.sdk.analytics.UtmParameters
import io.sourcesync.sdk.platform.DeviceInfo
import io.sourcesync.sdk.platform.getDeviceInfo
import io.sourcesync.sdk.util.CoreUUID
import kotlinx.datetime.TimeZone

/**
 * Default arguments are evaluated on each construction, so configs built without a sessionId get
 * their own value from CoreUUID.randomUUID; screenName and timezone can change later.
 */
data class PlatformPulseConfig(
    // Version
    val pulseVersion: String = BuildConfig.PIXEL_VERSION,
    // Screen Name
    var screenName: String? = null,
    // Timezone
    var timezone: TimeZone = TimeZone.currentSystemDefault(),
    // Device Info
    val deviceInfo: DeviceInfo = getDeviceInfo(),
    // UTM Parameters
    val utmParameters: UtmParameters = UtmParameters(),
    // IsMobileDevice
    val isMobileDevice: Boolean = true,
    // Session ID
    val sessionId: String = CoreUUID.randomUUID(true)
)
