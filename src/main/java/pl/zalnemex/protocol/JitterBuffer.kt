package pl.zalnemex.protocol

/**
 * Jitter buffer for a sequenced frame stream. Holds [prefillFrames] frames
 * before starting playout and absorbs reordered arrivals. When a frame is
 * missing but the following one has already arrived, the following frame's
 * payload is handed out as [FecRecover] so the caller can recover the
 * missing frame from it.
 */
class JitterBuffer(
    private val prefillFrames: Int = 5,
    private val maxBuffered: Int = 50,
) {
    private val pending: MutableMap<Int, ByteArray> = mutableMapOf()
    private var nextSeq: Int = NOT_PRIMED
    private var started: Boolean = false

    /**
     * Stores a payload for [seq]. Frames need not arrive in order (see
     * [poll]). Stale frames (already behind [nextSeq]) are dropped. A frame
     * more than [RESET_GAP] ahead of [nextSeq] discards all queued content
     * and restarts the buffer at [seq]. New frames are dropped while
     * [maxBuffered] frames are already pending.
     */
    fun insert(seq: Int, payload: ByteArray) {
        // The first frame ever inserted sets the playout start; anything older arriving later
        // counts as stale.
        if (nextSeq == NOT_PRIMED) nextSeq = seq
        if (seq < nextSeq) return
        // E.g. with nextSeq 10, seq 211 (gap 201) restarts the buffer, while seq 210 is simply
        // queued.
        if (seq - nextSeq > RESET_GAP) {
            pending.clear()
            nextSeq = seq
            started = false
        }
        if (pending.size < maxBuffered) {
            pending[seq] = payload
        }
    }

    /**
     * Drains one playout step. Returns [Waiting] while pre-fill hasn't
     * reached [prefillFrames] yet, [Frame] when [nextSeq]'s own payload
     * is available, [FecRecover] when [nextSeq]'s own payload is missing
     * but the next frame's payload is present, or [Lost] when neither is
     * available — advancing [nextSeq] in the [Frame], [FecRecover] and
     * [Lost] cases, never in [Waiting].
     */
    fun poll(): Out {
        if (nextSeq == NOT_PRIMED) return Waiting
        if (!started) {
            // Counts queued frames, not a contiguous run, so gaps still satisfy pre-fill.
            if (pending.size < prefillFrames) return Waiting
            started = true
        }
        val own = pending.remove(nextSeq)
        if (own != null) {
            nextSeq++
            return Frame(own)
        }
        // Later frames are queued, so a missing one is skipped one step per poll.
        if (pending.isNotEmpty()) {
            // Only peeked, not removed: the following poll hands the same payload out again as a
            // Frame.
            val recovered = pending[nextSeq + 1]
            nextSeq++
            return if (recovered != null) FecRecover(recovered) else Lost
        }
        // buffer fully drained: pre-fill again before resuming playout
        started = false
        return Waiting
    }

    sealed interface Out
    data object Waiting : Out
    class Frame(val payload: ByteArray) : Out
    class FecRecover(val nextPayload: ByteArray) : Out
    data object Lost : Out

    private companion object {
        const val NOT_PRIMED: Int = -1
        const val RESET_GAP: Int = 200
    }
}
