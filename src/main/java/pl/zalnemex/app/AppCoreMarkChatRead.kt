package pl.zalnemex.app

import android.util.Log
import kotlinx.coroutines.flow.update
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.protocol.ReadReceipt

/** Sends a ReadReceipt for the given message ids to `peer` and, once it was
 * sent, marks those incoming messages as read locally. */
internal suspend fun AppCore.deliverReadReceipts(peer: String, ids: List<String>, c: ZalnemexClient) {
    // Any exception from sendSignal counts as not sent.
    val sent = runCatching {
        // The receipt carries the local wall-clock time in milliseconds.
        c.sendSignal(peer, ReadReceipt(ids, System.currentTimeMillis())); true
    }.getOrDefault(false)
    // Logs only the peer and the count, not the message ids.
    Log.i("zalnemex-rcpt", "markChatRead $peer ids=${ids.size} sent=$sent")
    // Local read flags change only after the receipt was sent, so a failed send leaves them unread
    // for a later retry.
    if (sent) messages.update { m ->
        m + (peer to (m[peer] ?: return@update m).map {
            // Only incoming messages listed in ids are marked; messages sent by me keep their
            // flag.
            if (it.fromMe || it.id !in ids) it else it.copy(read = true)
        })
    }.also { persistMessages() }
}
