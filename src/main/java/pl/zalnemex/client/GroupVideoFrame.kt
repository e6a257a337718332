package pl.zalnemex.client

/** One inbound group-video frame: sender, frame id, frame flags, rotation and payload. */
class GroupVideoFrame(
    val senderId: Int,
    val frameId: Int,
    val keyframe: Boolean,
    val config: Boolean,
    val rotation: Int,
    val payload: ByteArray,
)
