package pl.zalnemex.client

/** One inbound group-call media datagram from group member [senderId]. */
class GroupMediaFrame(val senderId: Int, val seq: Int, val payload: ByteArray)
