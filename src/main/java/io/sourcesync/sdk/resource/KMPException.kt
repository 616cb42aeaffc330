package io.sourcesync.sdk.resource

/**
 * A failed call of the platform API.
 */
class KMPException(message: String, cause: Throwable? = null) : Exception(message, cause)
