package io.sourcesync.sdk.analytics

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Configuration interface for the Pulse analytics system.
 *
 * PulseConfig defines the configuration parameters needed to initialize and manage
 * the Pulse analytics system, including plugins, dispatcher, timeout settings, and
 * error handling.
 */
interface PulseConfig {
    /**
     * List of analytics plugins used to process analytics events.
     * Plugins can handle different aspects of analytics processing like
     * data transformation, filtering, and delivery to external services.
     */
    val plugins: List<PulsePlugin>

    /**
     * CoroutineDispatcher used for background work within the Pulse system.
     * Controls the execution context for analytics processing operations.
     */
    var dispatcher: CoroutineDispatcher?


    /**
     * Timeout for shutting down the plugin workflow.
     */
    var shutdownTimeout: Duration

    // Error Handling
    /**
     * Error handler callback invoked when an error occurs during Pulse operations.
     * Provides a centralized location for logging and handling analytics errors.
     *
     * @param error The throwable that occurred during a Pulse operation
     */
    var onError: ((Throwable) -> Unit)?

    companion object {
        /**
         * Creates a default PulseConfig instance with default values.
         *
         * This method provides a convenient way to create a PulseConfig with
         * all default settings, which can then be customized as needed.
         *
         * @return A new PulseConfig instance with default configuration
         */
        @JvmStatic
        fun createDefault(): PulseConfig = DefaultPulseConfig()
    }
}
