package pl.zalnemex.client

/** A group-call control message. */
class IncomingGroupCall(
    val from: String,          // routing sender id
    val callUuid: ByteArray,
    val groupId: String,
    /** True when this is a liveness heartbeat. */
    val heartbeat: Boolean = false,
)
