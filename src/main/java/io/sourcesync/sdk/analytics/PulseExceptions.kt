package io.sourcesync.sdk.analytics

/**
 * A plugin failed to track an event or to close.
 */
class PulsePluginException(val pluginName: String, cause: Throwable) :
    Exception("Pulse plugin $pluginName failed: ${cause.message}", cause)

/**
 * An event could not be queued or processed.
 */
class PulseTrackException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Pulse could not shut down cleanly.
 */
class PulseShutdownException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The Pulse instance is closed and takes no more events.
 */
class PulseClosedException : IllegalStateException("Pulse is closed")
