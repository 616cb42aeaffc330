package io.sourcesync.sdk.moment.plugin

/**
 * A plugin of the moment selector: it handles each hook while a moment's context is made, and is
 * told of events.
 */
interface MomentPlugin {
    suspend fun onHook(hook: MomentPluginHook)

    suspend fun onEvent(event: MomentPluginEvent)
}
