package pl.zalnemex.client

/** A received group text message. */
class IncomingGroupText(
    val groupId: String,
    val from: String,            // routing sender id
    val text: String,
    val sentAt: Long,
    val msgId: String,
    val replyToId: String? = null,
    val ttlSeconds: Int = 0,
)
