package io.sourcesync.sdk.resource

import io.sourcesync.sdk.content.Activation

/**
 * Resolution failures surface as ActivationResolveException, nested here so callers reach it
 * through this interface.
 */
interface ActivationResolver {
    /**
     * Resolves the given Activation ID.
     *
     * Checks the in-memory cache first, falling back to a remote fetch if not cached.
     *
     * @param activationId The ID of the Activation
     * @return The Activation
     * @throws ActivationResolveException if the Activation cannot be resolved
     */
    suspend fun resolve(activationId: String): Activation?

    /**
     * Exception for activation resolution errors.
     */
    class ActivationResolveException(
        message: String,
        cause: Throwable? = null
    ) : Exception(message, cause)
}
