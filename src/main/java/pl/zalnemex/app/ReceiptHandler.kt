/*
 * Applies an incoming receipt to direct messages from that sender and persists them, then counts
 * acknowledgements for group messages with the same ids.
 */
package pl.zalnemex.app

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.zalnemex.client.IncomingReceipt

object ReceiptHandler : FlowCollector<IncomingReceipt> {

    override suspend fun emit(r: IncomingReceipt) {
        Log.i("zalnemex-rcpt", "recv from=${r.from} read=${r.read} ids=${r.ids.size}")
        // Oznacza własne wiadomości jako doręczone, a przy potwierdzeniu odczytu także jako przeczytane.
        AppCore.messages.update { map ->
            val list = map[r.from] ?: return@update map
            // Only the sender's conversation is rebuilt, and if there is none the map is returned
            // unchanged.
            map + (r.from to list
                    .map { msg ->
                        if (msg.fromMe && r.ids.contains(msg.id)) {
                            if (r.read) msg.copy(delivered = true, read = true)
                            else msg.copy(delivered = true)
                        }
                        else msg
                    })
        }
        // This runs after every receipt, whether or not any message matched.
        AppCore.persistMessages()

        for (id in r.ids) {
            val grp = AppCore.findGroupMessageGroup(id) ?: continue
            val s = AppCore.groupManager?.snapshot(grp) ?: continue
            // Nadawca nie potwierdza własnej wiadomości, więc liczy się pozostałych członków.
            val recipients = (s.members ?: continue).size - 1
            // Ackers are kept in a set for each id, so repeated receipts from one sender count
            // once.
            val ackers = AppCore.groupAckers.getOrPut(id) {
                ConcurrentHashMap.newKeySet<String>()
            }
            ackers.add(r.from)
            // For example, five members give four recipients, so the fourth distinct acker marks
            // the message delivered.
            if (ackers.size >= recipients) {
                AppCore.markGroupDelivered(grp, id)
            }
        }
    }
}
