package io.sourcesync.sdk.util.plugin

/**
 * Marks an event that the SDK tells a plugin of.
 */
interface PluginEvent
