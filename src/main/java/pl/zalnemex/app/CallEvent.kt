package pl.zalnemex.app

import kotlinx.serialization.Serializable

/** One entry of the call log. */
@Serializable
data class CallEvent(
    val video: Boolean,
    val outgoing: Boolean,
    /** Talk time in seconds. */
    val durationSec: Int = 0,
    /** Whether the call was missed. */
    val missed: Boolean = false,
) {
    /** Human-readable description of this call. */
    fun label(): String = AppCore.str().callLog(video, outgoing, missed, durationSec)
}
