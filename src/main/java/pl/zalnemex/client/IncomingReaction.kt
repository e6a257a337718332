package pl.zalnemex.client

/** An inbound reaction added/removed: target id + emoji + add/remove. */
class IncomingReaction(val from: String, val targetId: String, val emoji: String, val add: Boolean)
