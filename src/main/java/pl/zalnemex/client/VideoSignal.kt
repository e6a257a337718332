package pl.zalnemex.client

/**
 * A call-video signal: `from` started (`start = true`) or stopped (`start = false`) sending
 * video for call `callUuid`.
 */
class VideoSignal(
    val from: String,
    val callUuid: ByteArray,
    val start: Boolean,
)
