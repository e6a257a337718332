package pl.zalnemex.client

/** A reassembled call-video frame. */
class VideoFrame(
    val frameId: Int,
    val keyframe: Boolean,
    val config: Boolean,
    val rotation: Int,
    val payload: ByteArray,
)
