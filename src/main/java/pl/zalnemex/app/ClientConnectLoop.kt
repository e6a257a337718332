package pl.zalnemex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pl.zalnemex.app.AppCore.alert
import pl.zalnemex.app.AppCore.connected
import pl.zalnemex.app.AppCore.wsReconnectNow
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
                scope.launch { IncomingCallsLoop().run() }
                scope.launch { IncomingMessagesLoop().run() }
                scope.launch { ClientEventsLoop(client).run() }
                scope.launch { PresenceLoop().run() }
                scope.launch { OutboxLoop().run() }
                scope.launch { GroupHistoryLoop().run() }
                job.join()
            } catch (e: Exception) {
                // Keeps an alert that is already shown; only an empty slot takes the new message.
                alert.value = alert.value ?: e.message
            }
            connected.value = false
            // Połączenie stabilne dłużej niż 30 sekund przywraca najkrótszy odstęp ponownej próby.
            val delayMs = if (startedAt != 0L && System.currentTimeMillis() - startedAt > 30_000L) 5_000L else backoff

            // A signal on wsReconnectNow cuts the wait short; on timeout the loop simply retries.
            withTimeoutOrNull(delayMs) {
                wsReconnectNow.receive()
                wsReconnectNow.tryReceive() // zbierz pozostałe zdarzenia z fali
            }
            // Example: 5000, 10000, 20000 ... capped at 300000 ms.
            backoff = minOf(delayMs * 2, 300_000L)
        }
    }
}
