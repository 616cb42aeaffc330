package io.sourcesync.sdk.context

/**
 * Establish connection on start
 */
internal suspend fun DefaultContextApiClient.establishConnectionOnStart() {
    // Start-up does no extra setup; it only calls establishConnection.
    establishConnection()
}
