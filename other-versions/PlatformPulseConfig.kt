/*
 * Bundles the context for a pulse: SDK release version, optional screen name, timezone, device
 * info and UTM parameters. Any value not passed in is computed fresh each time an instance is
 * constructed.
 */
package io.sourcesync.sdk.app.pulse

import io.sourcesync.sdk.BuildConfig
import io.sourcesync.sdk.analytics.UtmParameters
import io.sourcesync.sdk.platform.DeviceInfo
import io.sourcesync.sdk.platform.getDeviceInfo
import kotlinx.datetime.TimeZone

/**
 * Only screenName and timezone can be reassigned after construction. As a data class, equality and
 * copy() cover all five properties.
 */
data class PlatformPulseConfig(
    val pulseVersion: String = BuildConfig.RELEASE_VERSION,
    var screenName: String? = null,
    var timezone: TimeZone = TimeZone.currentSystemDefault(),
    val deviceInfo: DeviceInfo = getDeviceInfo(),
    val utmParameters: UtmParameters = UtmParameters()
)
