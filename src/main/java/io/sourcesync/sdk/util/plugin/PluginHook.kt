package io.sourcesync.sdk.util.plugin

/**
 * Marks a hook that a plugin handles, and may act on, while the SDK works.
 */
interface PluginHook
