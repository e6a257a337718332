package pl.zalnemex.client

/**
 * Reassembly of fragmented video frames: bounded inflight set keeping the highest frame ids,
 * fragment dedup, and discard of frames at or below the last emitted one.
 */
class VideoReassembler {
    private val inflight = HashMap<Int, Partial>()
    private var lastEmitted = Int.MIN_VALUE

    /**
     * Fold in one decrypted fragment; returns the completed frame, or null if more fragments
     * are needed (or the frame is stale/dropped).
     */
    fun accept(
        frameId: Int, fragCount: Int, fragIdx: Int,
        keyframe: Boolean, config: Boolean, rotation: Int, plain: ByteArray,
    ): VideoFrame? {
        if (fragCount <= 0 || fragIdx < 0 || fragIdx >= fragCount) return null
        if (frameId <= lastEmitted) return null   // already emitted or older: drop
        val p = inflight.getOrPut(frameId) { Partial(fragCount, keyframe, config, rotation) }
        // A frame's fragment count is fixed by its first fragment; later fragments that disagree
        // are ignored.
        if (p.fragCount != fragCount) return null // inconsistent
        // A duplicate fragment index keeps the first bytes and does not bump the count, so have
        // reaches fragCount only with every index present.
        if (!p.frags.containsKey(fragIdx)) { p.frags[fragIdx] = plain; p.have++ }
        // Drop unfinished old frames below the current one, keeping the highest-numbered ones.
        if (inflight.size > MAX_INFLIGHT) {
            inflight.keys.filter { it < frameId }.sorted().take(inflight.size - MAX_INFLIGHT)
                .forEach { inflight.remove(it) }
        }
        if (p.have != p.fragCount) return null
        inflight.remove(frameId)
        // Emitting a frame abandons every unfinished older one, since anything at or below
        // lastEmitted is dropped on arrival anyway.
        inflight.keys.filter { it <= frameId }.forEach { inflight.remove(it) } // prune older/equal
        lastEmitted = frameId
        val payload = ByteArray(p.frags.values.sumOf { it.size })
        var off = 0
        // Fragments are joined in index order, whatever order they came in.
        for (i in 0 until p.fragCount) { val f = p.frags[i]!!; f.copyInto(payload, off); off += f.size }
        return VideoFrame(frameId, p.keyframe, p.config, p.rotation, payload)
    }

    private class Partial(val fragCount: Int, val keyframe: Boolean, val config: Boolean, val rotation: Int) {
        var have = 0
        val frags = HashMap<Int, ByteArray>()
    }

    private companion object { const val MAX_INFLIGHT = 16 }
}
