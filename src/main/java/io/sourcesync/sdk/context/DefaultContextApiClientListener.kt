package io.sourcesync.sdk.context

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

/**
 * Background coroutine for listening to WebSocket messages
 */
internal suspend fun DefaultContextApiClient.listenForMessages(session: DefaultClientWebSocketSession) {
    try {
        for (frame in session.incoming) {
            when (frame) {
                is Frame.Text -> {
                    val messageText = frame.readText()
                    log.d { "Received WebSocket message: $messageText" }
                    // trySend never suspends; its result is ignored, so a full or closed channel
                    // drops the message.
                    messageChannel.trySend(messageText)
                }
                else -> {
                    log.d { "Received non-text WebSocket frame: ${frame::class.simpleName}" }
                }
            }
        }
        // The server closed the session: it is dropped and replaced as after an error.
        handleConnectionError(session)
    } catch (e: Exception) {
        log.e(e) { "WebSocket listener error: ${e.message}" }
        handleConnectionError(session)
    }
}
