package pl.zalnemex.client

/**
 * One inbound direct (1:1) call media datagram: its sequence number and its payload.
 * Group-call frames use [GroupMediaFrame] instead.
 */
class MediaFrame(val seq: Int, val payload: ByteArray)
