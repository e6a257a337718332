package pl.zalnemex.client

/** An inbound edit of message [targetId]: the new text, or null. */
class IncomingEdit(val from: String, val targetId: String, val text: String?)
