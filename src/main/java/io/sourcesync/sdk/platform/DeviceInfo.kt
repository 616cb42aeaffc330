package io.sourcesync.sdk.platform

/**
 * Raw values; spaces are removed or replaced only when building the user agent.
 */
data class DeviceInfo(
    val model: String,
    val osVersion: String,
    val platform: String
)

internal fun DeviceInfo.toUserAgentString(): String {
    // Format: Platform/Model (OS Version)
    // Example: Android/Pixel (14)
    val cleanPlatform = platform.replace(" ", "") // Android or iOS
    val cleanModel = model.replace(" ", "_") // "Google Pixel 7 Pro" -> "Google_Pixel_7_Pro", "iPhone 14 Pro" -> "iPhone_14_Pro"
    // osVersion is inserted unchanged, so any spaces in it remain in the result.
    return "$cleanPlatform/$cleanModel ($osVersion)"
}
