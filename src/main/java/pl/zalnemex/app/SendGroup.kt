/*
 * Queues a group text in the outbox on the IO dispatcher, then flushes the outbox.
 */
package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send a group text message. */
internal suspend fun AppCore.deliverGroupMessage(groupId: String, text: String, id: String, replyToId: String?, ttl: Int): Unit = withContext(Dispatchers.IO) {
    AppCore.enqueue(OutboxEntry(kind = "group", target = groupId, text = text, id = id, replyToId = replyToId, ttlSeconds = ttl))
    // Flushing comes after enqueueing, so the new entry is among those flushed.
    AppCore.flushOutbox()
}
