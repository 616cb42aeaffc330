package io.sourcesync.sdk.context

import io.sourcesync.sdk.context.environment.Environment
import io.sourcesync.sdk.context.metadata.Metadata

import kotlinx.serialization.Serializable

/**
* Base interface for all context types in the SDK.
* @property moment Temporal information
* @property environment Environmental information
* @property metadata Application-specific metadata
*/
@Serializable(with = ContextSerializer::class)
interface Context {
 val moment: MomentInterval
 val environment: Environment
 val metadata: Metadata

 /**
  * lookAhead and lookBehind are optional and default to null when an interval is built without
  * them.
  */
 @Serializable
 data class MomentInterval(
     val start: Long,
     val duration: Long,
     val lookAhead: Long? = null,
     val lookBehind: Long? = null
 )

 companion object {
     /**
      * Builds a DefaultContext with a zero-length moment starting at 0, default environment and
      * metadata, and a new TimeWindowContext for each of the after, before and during windows.
      */
     @JvmStatic
     fun empty(
         moment: MomentInterval = MomentInterval(0, 0),
         environment: Environment = Environment(),
         metadata: Metadata = Metadata()
     ): DefaultContext = DefaultContext(
         moment = moment,
         environment = environment,
         metadata = metadata,
         after = TimeWindowContext(),
         before = TimeWindowContext(),
         during = TimeWindowContext()
     )
 }
}
