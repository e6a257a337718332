/*
 * Reads binary frames from the session, decodes each with Wire.decode and passes it to
 * client.handle with the ready signal. When the loop ends, it clears client.ws if that still holds
 * this session and fails ready if it was never completed.
 */
package pl.zalnemex.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import pl.zalnemex.protocol.ZalnemexFrame
import pl.zalnemex.protocol.Wire

internal suspend fun CoroutineScope.receiveLoop(
    session: DefaultClientWebSocketSession,
    client: ZalnemexClient,
    ready: CompletableDeferred<Unit>,
) {
    try {
        for (frame in session.incoming) {
            if (frame !is Frame.Binary) continue
            val bytes = frame.readBytes()
            // Frames that fail to decode are skipped.
            val sf = runCatching { Wire.decode(bytes) }.getOrNull() ?: continue
            client.handle(session, sf, ready)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine cancels normally, and the finally block still
        // runs.
        throw e
    } catch (e: Exception) {
        // Any other failure just ends the receive loop.
    } finally {
        // The identity check leaves client.ws alone if it already holds a different session.
        if (client.ws === session) client.ws = null
        if (!ready.isCompleted) {
            ready.completeExceptionally(ServerError("closed", "connection closed during auth"))
        }
    }
}
