package pl.zalnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pl.zalnemex.app.AppCore.alert
import pl.zalnemex.app.AppCore.connected
import pl.zalnemex.client.ZalnemexClient

/**
 * Reconnects forever while the scope is active, waiting between attempts with a backoff that
 * doubles up to five minutes.
 */
class ClientConnectLoop(private val client: ZalnemexClient) {
    suspend fun run(scope: CoroutineScope) {
        var backoff = 5000L
        while (scope.isActive) {
            // Stays 0 when connect throws, so a failed attempt never counts as a stable
            // connection.
            var startedAt = 0L
            try {
                val job = client.connect(scope)
                connected.value = true
                startedAt = System.currentTimeMillis()
                // The on-connect steps live in a scope that ends with this connection.
                coroutineScope {
                    launch { ReannounceCallStep().run() }
                    launch { OpkReplenishStep().run() }
                    launch { PushRegistrationStep(client).run() }
                    launch { PresencePublishStep().run() }
                    launch { OutboxFlushStep().run() }
                    launch { GroupReannounceStep().run() }
                    job.join()
                    coroutineContext.cancelChildren()
                }
            } catch (e: Exception) {
                // A loop stopped on purpose (account reset) ends here and raises no alert.
                currentCoroutineContext().ensureActive()
                // Keeps an alert that is already shown; only an empty slot takes the new message.
                alert.value = alert.value ?: e.message
            }
            connected.value = false
            // Połączenie stabilne dłużej niż 30 sekund przywraca najkrótszy odstęp ponownej próby.
            val delayMs = if (startedAt != 0L && System.currentTimeMillis() - startedAt > 30_000L) 5_000L else backoff

            // A signal on wakeFlow cuts the wait short; on timeout the loop simply retries.
            withTimeoutOrNull(delayMs) { wakeFlowWait() }
            // Example: 5000, 10000, 20000 ... capped at 300000 ms.
            backoff = minOf(delayMs * 2, 300_000L)
        }
    }
}

/** On connect: re-announces an active 1:1 call. */
class ReannounceCallStep {
    suspend fun run() = reannounceCall()
}

/** On connect: tops up the one-time prekeys that peers use to open sessions to us. */
class OpkReplenishStep {
    suspend fun run() = opkReplenish()
}

/** On connect: registers the push endpoint with the server. */
class PushRegistrationStep(private val client: ZalnemexClient) {
    suspend fun run() = pushRegistration(client)
}

/** On connect: publishes our presence. */
class PresencePublishStep {
    suspend fun run() = presencePublish()
}

/** On connect: flushes the durable outbox. */
class OutboxFlushStep {
    suspend fun run() = outboxFlush()
}

/** On connect: re-announces an active group call. */
class GroupReannounceStep {
    suspend fun run() = groupReannounce()
}
