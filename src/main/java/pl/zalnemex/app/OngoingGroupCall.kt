package pl.zalnemex.app

/** A group call announced by an invite or heartbeat; [lastSeen] is the time of the latest one. */
class OngoingGroupCall(val groupId: String, val callUuid: ByteArray, val startTime: Long, val lastSeen: Long)
