package io.sourcesync.sdk.analytics

import kotlinx.serialization.json.JsonObject

/**
 * Interface for Pulse analytics plugins that handle tracking events.
 */
interface PulsePlugin {

    /**
     * Parameter object for track method containing event details
     */
    data class TrackEvent(
        val eventName: String,
        val payload: JsonObject? = null,
        val timestamp: Long
    )

    /**
     * Track an event
     *
     * @param event The event details containing eventName, payload, and timestamp
     */
    suspend fun track(event: TrackEvent)
}
