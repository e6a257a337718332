package pl.zalnemex.client

/** A "user is typing" (or stopped) indicator from [from]. */
class IncomingTyping(val from: String, val typing: Boolean)
