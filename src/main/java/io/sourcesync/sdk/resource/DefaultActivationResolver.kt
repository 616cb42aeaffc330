/*
 * Resolves activations through an in-memory cache placed in front of a SourceApiClient. A cache
 * hit returns at once; a miss fetches from the client, stores the result under the activation ID
 * and returns it, and any failure except cancellation becomes an ActivationResolveException.
 */
package io.sourcesync.sdk.resource

import com.mayakapps.kache.InMemoryKache
import kotlin.coroutines.cancellation.CancellationException

import io.sourcesync.sdk.content.Activation

class DefaultActivationResolver(
    private val apiClient: SourceApiClient,
    private val cache: InMemoryKache<String, Activation> = InMemoryKache(KACHE_SIZE)
) : ActivationResolver {

    override suspend fun resolve(activationId: String): Activation? {
        return cache.getIfAvailable(activationId) ?: try {
            val resp = this.apiClient.getActivation(id = activationId)
            cache.put(key = activationId, value = resp)
            resp
        } catch (e: CancellationException) {
            // Caught before the Throwable clause so that coroutine cancellation passes through
            // unwrapped instead of becoming an ActivationResolveException.
            throw e
        } catch (e: Throwable) {
            // Every other Throwable from the fetch or the cache write is rethrown wrapped, keeping
            // the original as cause.
            throw ActivationResolver.ActivationResolveException(message = "Failed to resolve activation", cause = e)
        }
    }

    companion object {
        /**
         * Passed as the cache's maximum size; 1024 * 1024 * 100 is 104,857,600, computed as Int
         * before toLong.
         */
        private const val KACHE_SIZE = (1024 * 1024 * 100).toLong()
    }
}
