package pl.zalnemex.client

/** A contact's presence update: its [state] and [lastSeen] timestamp. */
class IncomingPresence(val phone: String, val state: String, val lastSeen: Long)
