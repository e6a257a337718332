package pl.zalnemex.app

import kotlinx.serialization.Serializable

/** A text waiting in the outbox; [kind] is "dm" (target = peer) or "group" (target = group id). */
@Serializable
data class OutboxEntry(
    val kind: String,
    val target: String,
    val text: String,
    val id: String,
    val replyToId: String? = null,
    val ttlSeconds: Int = 0,
)
