package pl.zalnemex.client

/** An inbound delivered/read receipt: message ids, kind, and the receipt timestamp. */
class IncomingReceipt(val from: String, val ids: List<String>, val read: Boolean, val at: Long)
