package io.sourcesync.sdk.analytics

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The PulseConfig that [PulseConfig.createDefault] returns. Plugins are added to its list.
 */
public class DefaultPulseConfig(
    override val plugins: MutableList<PulsePlugin> = mutableListOf(),
    override var dispatcher: CoroutineDispatcher? = null,
    override var shutdownTimeout: Duration = 5.seconds,
    override var onError: ((Throwable) -> Unit)? = null
) : PulseConfig
