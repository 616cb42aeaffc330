/*
 * Builds DeviceInfo on Android from android.os.Build, joining manufacturer and model with a space.
 */
package io.sourcesync.sdk.platform

import android.os.Build

internal fun getDeviceInfo(): DeviceInfo {
    return DeviceInfo(
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        osVersion = Build.VERSION.RELEASE,
        platform = "Android"
    )
}
