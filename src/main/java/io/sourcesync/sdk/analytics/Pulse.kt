package io.sourcesync.sdk.analytics

import co.touchlab.kermit.Logger
import co.touchlab.kermit.loggerConfigInit
import co.touchlab.kermit.platformLogWriter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject

/**
 * Pulse SDK entry point for tracking.
 *
 * Handles configuration and dispatches events to plugins.
 * Uses its own coroutine scope for event processing.
 */
public class Pulse(public val config: PulseConfig) : AutoCloseable {
    private val logger = Logger(
        config = loggerConfigInit(platformLogWriter()),
        tag = this::class.simpleName ?: "UnknownClass"
    )
    private var isClosed = false

    // Scope and channel shared by all events of this instance
    private val scope = CoroutineScope((config.dispatcher ?: Dispatchers.Default) + SupervisorJob())
    private val eventChannel = Channel<PulsePlugin.TrackEvent>(Channel.BUFFERED)
    private val processingJob = Job()  // Track the processing job

    init {
        startEventProcessor()
    }

    private fun startEventProcessor() {
        // The launch's parent is processingJob, not the scope's SupervisorJob, so only cancelling
        // processingJob stops this consumer.
        scope.launch(processingJob) {
            logger.d { "Starting event processor" }
            try {
                // The loop ends normally once the channel is closed and drained, or early on
                // cancellation.
                for (event in eventChannel) {
                    // Plugins run in list order for each event, and one plugin's exception does
                    // not stop the rest.
                    config.plugins.forEach { plugin ->
                        try {
                            plugin.track(event)
                        } catch (e: Exception) {
                            val error = PulsePluginException(plugin.toString(), e)
                            logger.e(error) { "Plugin error" }
                            config.onError?.invoke(error)
                        }
                    }
                }
            } catch (e: CancellationException) {
                logger.d { "Event processor cancelled" }
            } catch (e: Exception) {
                val error = PulseTrackException("Fatal error in event processor", e)
                logger.e(error) { "Error in event processor loop" }
                // Rethrowing fails processingJob; the SupervisorJob keeps other work in the scope
                // alive.
                throw error  // Re-throw to mark job as failed
            } finally {
                logger.d { "Event processor loop ended" }
            }
        }
    }

    override fun close() {
        // isClosed is set only after every step succeeds, so close() can be called again after it
        // throws.
        if (isClosed) return
        try {
            logger.d { "Initiating graceful shutdown..." }
            // 1. Close channel to prevent new events
            eventChannel.close()
            logger.d { "Channel closed" }

            // 2. Let the consumer deliver the queued events, for at most the shutdown timeout, then
            // cancel processing job to stop it
            runBlocking {
                withTimeoutOrNull(config.shutdownTimeout) { processingJob.children.forEach { it.join() } }
            }
            processingJob.cancel()
            logger.d { "Processing job cancelled" }

            // 3. Clean up plugins
            config.plugins.forEach {
                try {
                    when (it) {
                        is AutoCloseable -> it.close()
                    }
                } catch (e: Exception) {
                    val error = PulsePluginException(it.toString(), e)
                    logger.e(error) { "Error closing plugin" }
                    // The first plugin that fails to close ends close() before later plugins close
                    // and before the scope is cancelled.
                    throw PulseShutdownException("Failed to close plugins", error)
                }
            }
            logger.d { "Plugins cleaned up" }

            // 4. Cancel scope last
            scope.cancel()
            isClosed = true
            logger.d { "Pulse closed" }

        } catch (e: PulseShutdownException) {
            throw e  // Re-throw shutdown errors
        } catch (e: Exception) {
            val error = PulseShutdownException("Error during shutdown", e)
            logger.e(error) { "Error during shutdown" }
            throw error
        }
    }

    /**
     * Track an event with optional payload, using the current time.
     */
    public suspend fun track(
        eventName: String,
        payload: JsonObject? = null
    ) {
        // Passing null explicitly selects the three-argument overload, which stamps the current
        // time.
        track(eventName, payload, null)
    }

    /**
     * Track an event with optional payload.
     * @param eventName Name of the event (cannot be blank)
     * @param payload Optional JSON object containing event data
     * @param timestamp Optional timestamp (defaults to current time)
     * @throws PulseClosedException if the instance is closed
     * @throws PulseTrackException if event cannot be queued
     * @throws IllegalArgumentException if eventName is blank
     */
    public suspend fun track(
        eventName: String,
        payload: JsonObject? = null,
        timestamp: Long? = null
    ) {
        checkStatus()

        if (eventName.isBlank()) {
            throw IllegalArgumentException("Event name cannot be blank")
        }

        logger.d { "Queueing event: $eventName, payload: $payload" }
        val event = PulsePlugin.TrackEvent(
            eventName = eventName,
            payload = payload,
            timestamp = timestamp ?: Clock.System.now().toEpochMilliseconds()
        )

        try {
            // With a BUFFERED channel this suspends the caller once the buffer is full; after
            // close() it throws, which is wrapped here.
            eventChannel.send(event)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PulseTrackException("Failed to queue event: $eventName", e)
        }
    }

    private fun checkStatus() {
        if (isClosed) {
            throw PulseClosedException()
        }
    }

    public companion object {
        @JvmStatic
        public fun create(config: PulseConfig): Pulse = Pulse(config)

        public fun create(block: PulseConfig.() -> Unit): Pulse =
            create(PulseConfig.createDefault().apply(block))
    }
}
