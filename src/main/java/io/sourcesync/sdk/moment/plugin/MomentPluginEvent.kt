/*
 * Defines the two events a moment plugin can emit as PluginEvent: a failure with its message and
 * cause, or an updated DefaultContext.
 */
package io.sourcesync.sdk.moment.plugin

import io.sourcesync.sdk.context.DefaultContext
import io.sourcesync.sdk.util.plugin.PluginEvent

sealed class MomentPluginEvent: PluginEvent {

    data class Error(val message: String,
                        val error: Throwable): MomentPluginEvent()

    data class ContextUpdated(val context: DefaultContext): MomentPluginEvent()

}
