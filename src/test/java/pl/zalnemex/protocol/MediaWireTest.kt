package pl.zalnemex.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaWireTest {
    private fun b(v: Int) = byteArrayOf(v.toByte())

    /** Pre-fill, reordering, FEC recovery of a gap, loss, drain, stale frames and the reset on a large jump. */
    @Test
    fun jitterBuffer() {
        // Playback starts only once three frames are held: 1 and 2 wait, and adding 4 starts it.
        val jb = JitterBuffer(prefillFrames = 3)
        assertSame(JitterBuffer.Waiting, jb.poll())
        jb.insert(1, b(1)); jb.insert(2, b(2))
        assertSame(JitterBuffer.Waiting, jb.poll())
        jb.insert(4, b(4))
        assertArrayEquals(b(1), (jb.poll() as JitterBuffer.Frame).payload)
        // 0 is behind the playback position and is dropped.
        jb.insert(0, b(0)) // stale
        assertArrayEquals(b(2), (jb.poll() as JitterBuffer.Frame).payload)
        // 3 is missing but 4 is there: 4's payload is handed over to recover 3, and 4 then plays
        // normally.
        assertArrayEquals(b(4), (jb.poll() as JitterBuffer.FecRecover).nextPayload)
        assertArrayEquals(b(4), (jb.poll() as JitterBuffer.Frame).payload)
        assertSame(JitterBuffer.Waiting, jb.poll()) // drained: pre-fill again
        jb.insert(7, b(7)); jb.insert(9, b(9)); jb.insert(8, b(8))
        // After the drain, playback continues at 5; 6 is recovered from 7 on the next poll.
        assertSame(JitterBuffer.Lost, jb.poll()) // 5: neither 5 nor 6
        assertArrayEquals(b(7), (jb.poll() as JitterBuffer.FecRecover).nextPayload)
        assertArrayEquals(b(7), (jb.poll() as JitterBuffer.Frame).payload)
        jb.insert(300, b(30)) // > 200 ahead of 8: restart at 300
        jb.insert(302, b(32))
        // After the restart only 300 and 302 are held, fewer than three, so it waits.
        assertSame(JitterBuffer.Waiting, jb.poll())
        jb.insert(301, b(31))
        assertArrayEquals(b(30), (jb.poll() as JitterBuffer.Frame).payload)
        assertArrayEquals(b(31), (jb.poll() as JitterBuffer.Frame).payload)
    }

    /** Each packet type round-trips; truncated, foreign or other-version packets decode to null. */
    @Test
    fun voiceWire() {
        val uuid = ByteArray(16) { (it + 1).toByte() }
        val m = VoiceWire.decode(VoiceWire.encodeMedia(uuid, 0x01020304, b(9))) as VoiceWire.Media
        assertArrayEquals(uuid, m.callUuid); assertEquals(0x01020304, m.seq); assertArrayEquals(b(9), m.blob)
        // A negative sequence number and an empty blob round-trip.
        assertEquals(-2, (VoiceWire.decode(VoiceWire.encodeMedia(uuid, -2, ByteArray(0))) as VoiceWire.Media).seq)
        val g = VoiceWire.decode(VoiceWire.encodeGroupMedia(uuid, 7, 0xCAFE01, b(5))) as VoiceWire.GroupMedia
        assertEquals(7, g.seq); assertEquals(0xCAFE01, g.senderId); assertArrayEquals(b(5), g.blob)
        assertEquals("+48123", (VoiceWire.decode(VoiceWire.encodeBind(uuid, "+48123")) as VoiceWire.Bind).phone)
        assertTrue(VoiceWire.decode(VoiceWire.encodeKeepalive(uuid)) is VoiceWire.Keepalive)
        // 70000 and 300 round-trip, so frameId and fragCount are wider than a byte.
        val v = VoiceWire.decode(VoiceWire.encodeVideo(uuid, 1, 70000, 300, 299, VoiceWire.videoFlags(true, false, 270), b(3))) as VoiceWire.Video
        assertEquals(70000, v.frameId); assertEquals(300, v.fragCount); assertEquals(299, v.fragIdx)
        assertTrue(v.keyframe && !v.config && v.rotation == 270); assertArrayEquals(b(3), v.blob)
        val gv = VoiceWire.decode(VoiceWire.encodeGroupVideo(uuid, 2, 42, 5, 2, 1, VoiceWire.videoFlags(false, true, 90), b(4))) as VoiceWire.GroupVideo
        assertEquals(42, gv.senderId); assertEquals(5, gv.frameId); assertEquals(2, gv.fragCount); assertEquals(1, gv.fragIdx)
        assertTrue(!gv.keyframe && gv.config && gv.rotation == 90); assertArrayEquals(b(4), gv.blob)
        // a reused buffer: only `length` bytes count
        val pkt = VoiceWire.encodeMedia(uuid, 3, byteArrayOf(1, 2))
        // 10 trailing bytes are ignored, and a length one short cuts the blob's last byte.
        assertArrayEquals(b(1), (VoiceWire.decode(pkt + ByteArray(10), pkt.size - 1) as VoiceWire.Media).blob)
        assertNull(VoiceWire.decode(pkt, VoiceWire.HEADER_LEN - 1))
        // Changing header byte 0, 2 or 3 makes each packet unreadable.
        assertNull(VoiceWire.decode(pkt.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertNull(VoiceWire.decode(pkt.copyOf().also { it[2] = 2 }))
        assertNull(VoiceWire.decode(pkt.copyOf().also { it[3] = 99 }))
        // A header plus 3 bytes, and below a header plus 8, are too short for the group and video
        // fields.
        assertNull(VoiceWire.decode(VoiceWire.encodeGroupMedia(uuid, 1, 1, ByteArray(0)).copyOf(VoiceWire.HEADER_LEN + 3)))
        assertNull(VoiceWire.decode(VoiceWire.encodeVideo(uuid, 1, 1, 1, 0, 0, ByteArray(0)).copyOf(VoiceWire.HEADER_LEN + 8)))
    }
}
