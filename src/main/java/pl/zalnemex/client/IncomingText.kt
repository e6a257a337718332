package pl.zalnemex.client

/**
 * A received, decrypted text message. [sentAt] (epoch ms) is the sender's timestamp.
 *
 * [keyChanged] is true when the contact's identity key differs from the pinned one.
 *
 * [id] is the message id used to refer to this message.
 */
class IncomingText(val from: String, val text: String, val sentAt: Long, val keyChanged: Boolean, val id: String, val replyToId: String? = null, val ttlSeconds: Int = 0)
