/*
 * Declares the suspending remote calls used here: three lookups of experience index data, keyed by
 * experience, distribution or production identifiers, and one activation fetch. It also declares
 * the exception types those calls can raise. DefaultActivationResolver calls getActivation only
 * when its cache has no entry for the ID.
 */
package io.sourcesync.sdk.resource

import io.sourcesync.sdk.content.Activation
import io.sourcesync.sdk.experience.DistributionIdentifier
import io.sourcesync.sdk.experience.ExperienceIdentifier
import io.sourcesync.sdk.experience.ExperienceIndexData
import io.sourcesync.sdk.experience.ProductionIdentifier
import java.util.concurrent.CancellationException

interface SourceApiClient {

    suspend fun getExperienceIndexData(identifier: ExperienceIdentifier): ExperienceIndexData?

    suspend fun getDistributionIndexData(query: DistributionIdentifier): ExperienceIndexData?

    suspend fun getProductionIndexData(identifier: ProductionIdentifier): ExperienceIndexData?

    @Throws(KMPException::class, ResourceNotFoundException::class, CancellationException::class)
    suspend fun getActivation(id: String): Activation

    /**
     * Exception for SourceApiClient errors.
     * Overrides Exception so only message is needed.
     */
    class SourceApiClientException(
        message: String,
        cause: Throwable? = null
    ) : Exception(message, cause)

    /**
     * Exception for resources that could not be found.
     */
    class ResourceNotFoundException(
        message: String
    ) : Exception(message)
}
