package pl.zalnemex.app

import pl.zalnemex.client.IncomingAttachment
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.protocol.DeliveryReceipt

/** Sends a delivery receipt for a received attachment back to its sender. */
internal suspend fun sendAttachmentReceipt(client: ZalnemexClient, attachment: IncomingAttachment) {
    // runCatching also swallows CancellationException, so a cancelled scope does not interrupt the
    // caller; nothing is retried.
    runCatching {
        // Failures are ignored: the receipt is best-effort.
        client.sendSignal(attachment.from, DeliveryReceipt(listOf(attachment.id), System.currentTimeMillis()))
    }
}
