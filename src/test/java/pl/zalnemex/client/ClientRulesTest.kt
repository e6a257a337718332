package pl.zalnemex.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pl.zalnemex.crypto.LocalKeys
import pl.zalnemex.crypto.MapSessionStore
import pl.zalnemex.crypto.SessionManager
import pl.zalnemex.protocol.GroupInfo

class ClientRulesTest {
    /**
     * Frame 1 is the only keyframe; config is always false and rotation is always 90.
     */
    private fun v(r: VideoReassembler, id: Int, n: Int, i: Int, vararg p: Int) =
        r.accept(id, n, i, id == 1, false, 90, p.map { it.toByte() }.toByteArray())

    /** Fragments join in index order; duplicates, bad geometry, stale frames and overflowed partials never complete. */
    @Test
    fun videoReassembler() {
        val r = VideoReassembler()
        assertNull(v(r, 1, 3, 2, 5, 6))
        assertNull(v(r, 1, 3, 2, 9))        // duplicate index keeps the first bytes, no completion
        assertNull(v(r, 1, 2, 0, 9))        // other fragment count: ignored
        assertNull(v(r, 1, 3, 3, 9))        // index out of range
        assertNull(v(r, 1, 3, 0, 1))
        val f = v(r, 1, 3, 1, 2, 3)!!
        assertArrayEquals(byteArrayOf(1, 2, 3, 5, 6), f.payload)
        assertEquals(1, f.frameId); assertEquals(90, f.rotation); assertEquals(true, f.keyframe)
        assertNull(v(r, 1, 1, 0, 1))        // already emitted
        assertNull(v(r, 2, 2, 0, 1))        // 2 left unfinished ...
        assertEquals(3, v(r, 3, 1, 0, 7)!!.frameId)
        assertNull(v(r, 2, 2, 1, 2))        // ... and dropped once 3 is out
        // at most 16 partial frames: the oldest goes
        for (id in 10..26) assertNull(v(r, id, 2, 0, id))
        // 17 partial frames (10 to 26) exceed the limit of 16, so frame 10 was evicted and its
        // last fragment completes nothing, while 11 is still held.
        assertNull(v(r, 10, 2, 1, 0))
        assertArrayEquals(byteArrayOf(11, 0), v(r, 11, 2, 1, 0)!!.payload)
    }

    /** Group metadata by revision: lower ignored, higher taken, equal rev decided by updatedAt then content; removal drops the group. */
    @Test
    fun groupRevisionTieBreak() {
        val k = LocalKeys.generate()
        val client = ZalnemexClient(HttpClient(OkHttp), "127.0.0.1", 1, false, "+481", k.identity,
            SessionManager(k.identity, "+481", MapSessionStore(), k))
        val gm = GroupManager(client, "+481", MemGroupStore())
        val me = listOf("+481", "+482")
        fun info(name: String, rev: Int, at: Long, members: List<String> = me) = GroupInfo("g", name, members, rev, at)
        fun name() = gm.snapshot("g")?.name
        gm.onGroupInfo(info("b", 2, 100))
        assertEquals("b", name())
        gm.onGroupInfo(info("z", 1, 999)); assertEquals("b", name())
        // The revision is equal and updatedAt is older (99 < 100), so the update is ignored.
        gm.onGroupInfo(info("z", 2, 99)); assertEquals("b", name())
        // Revision and updatedAt are equal, so content decides: "a" loses to "b" here, and "c"
        // wins two lines below.
        gm.onGroupInfo(info("a", 2, 100)); assertEquals("b", name())
        gm.onGroupInfo(info("b", 2, 100, me + "+480")); assertEquals(2, gm.snapshot("g")!!.members.size) // "+480" sorts lower
        gm.onGroupInfo(info("c", 2, 100)); assertEquals("c", name())
        gm.onGroupInfo(info("a", 2, 101)); assertEquals("a", name())
        gm.onGroupInfo(info("d", 3, 0)); assertEquals("d", name())
        assertEquals(listOf("d"), gm.groups.value.map { it.name })
        // This member list no longer includes "+481", our own number, so the group is dropped.
        gm.onGroupInfo(info("d", 4, 0, listOf("+482")))
        assertNull(gm.snapshot("g"))
        client.close()
    }
}
