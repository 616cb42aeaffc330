/*
 * Defines the sealed set of hooks handed to moment plugins as PluginHook; each is a data class
 * carrying the DataTrackQuery, data tracks or DefaultContext relevant to that point.
 */
package io.sourcesync.sdk.moment.plugin

import io.sourcesync.sdk.context.DefaultContext
import io.sourcesync.sdk.moment.DataTrackQuery
import io.sourcesync.sdk.moment.util.DataTrackTreeNodeData
import io.sourcesync.sdk.util.plugin.PluginHook

sealed class MomentPluginHook : PluginHook {

    /**
     * The list is a MutableList, so a handler receiving this hook can add or remove entries in
     * place, unlike the read-only lists in the other hooks.
     */
    data class DataTracksRequest(val dataTracks: MutableList<DataTrackTreeNodeData<*>>,
                                val query: DataTrackQuery): MomentPluginHook()

    data class DataTracksReceived(val dataTracks: List<DataTrackTreeNodeData<*>>,
                                val query: DataTrackQuery): MomentPluginHook()
    
    data class ContextCreate(val context: DefaultContext,
                              val query: DataTrackQuery,
                              val dataTracks: List<DataTrackTreeNodeData<*>>): MomentPluginHook()

    data class ContextCreateAfter(val context: DefaultContext,
                                  val dataTracks: List<DataTrackTreeNodeData<*>>): MomentPluginHook()

    data class ContextUpdate(val context: DefaultContext): MomentPluginHook()
    
}
