/*
 * Defines a client that fetches an optional effects response for content in a given context, and a
 * factory that calls the app's checkStatus before building the default client.
 */
package io.sourcesync.sdk.context

import io.sourcesync.sdk.app.PlatformApp
import io.sourcesync.sdk.content.BaseContent
import io.sourcesync.sdk.resource.DefaultSourceApiClient

interface ContextApiClient {
 suspend fun getEffects(
     content: BaseContent,
     context: Context,
     sourceApiClient: DefaultSourceApiClient
 ): EffectsResponse?

 fun close()

 companion object {
     @JvmStatic
     fun create(app: PlatformApp): ContextApiClient {
         app.checkStatus()
         // The default client receives the app's own json instance.
         return DefaultContextApiClient(app, app.json)
     }
 }
}
