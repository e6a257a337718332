/*
 * Queues a direct message as a "dm" outbox entry, then flushes the outbox immediately.
 */
package pl.zalnemex.app

internal suspend fun AppCore.deliverMessage(peer: String, text: String, id: String, replyToId: String?, ttl: Int) {
    AppCore.enqueue(OutboxEntry("dm", peer, text, id, replyToId, ttl))
    AppCore.flushOutbox()
}
