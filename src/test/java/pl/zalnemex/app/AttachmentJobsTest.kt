package pl.zalnemex.app

import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.crypto.BlobCrypto
import pl.zalnemex.protocol.AttachmentMessage
import pl.zalnemex.protocol.GroupAttachment

/** Attachment jobs: blobs go through the relay encrypted, the other phone downloads and decrypts them. */
@RunWith(RobolectricTestRunner::class)
class AttachmentJobsTest {
    /**
     * 50 000 bytes of (i * 31) % 251, for example 59 at index 10. The pattern repeats only every
     * 251 bytes, so a shifted or truncated copy fails the comparison.
     */
    private val bytes = ByteArray(50_000) { (it * 31 % 251).toByte() }

    /** What [p] gets when it downloads and decrypts a blob. */
    private fun TestWorld.Peer.fetch(blobId: String, token: String, key: ByteArray) =
        runBlocking { BlobCrypto.decrypt(key, client.downloadBlob(blobId, token)!!) }

    /** The peer uploads [bytes] and sends them to the app; returns the message id. */
    private fun incoming(p: TestWorld.Peer): String = runBlocking {
        val key = BlobCrypto.newKey()
        val enc = BlobCrypto.encrypt(key, bytes)
        // The blob is reserved for the ciphertext size, while the message below announces the
        // plaintext size.
        val g = p.client.reserveBlob(enc.size.toLong())
        p.client.uploadBlob(g.blobId, g.token, enc)
        val id = UUID.randomUUID().toString()
        p.client.sendAttachment(APP_PHONE, AttachmentMessage(id, "application/pdf", "doc.pdf", bytes.size.toLong(),
            g.blobId, g.token, key, System.currentTimeMillis()))
        waitUntil { AppCore.messages.value[p.phone].orEmpty().any { it.id == id } }
        id
    }

    @Test fun sendAttachment() {
        TestWorld.app()
        val p = TestWorld.peer()
        AppCore.sendAttachment(p.phone, bytes, "image/png", "a b.png", thumb = byteArrayOf(1, 2))
        waitUntil { p.attachments.isNotEmpty() }
        val a = p.attachments.single()
        assertEquals("a b.png", a.name); assertEquals(bytes.size.toLong(), a.size); assertArrayEquals(byteArrayOf(1, 2), a.thumb)
        assertArrayEquals(bytes, p.fetch(a.blobId, a.token, a.key))
        // Captured before the upload settles. The key must already be on this copy.
        val mine = AppCore.messages.value[p.phone]!!.single { it.id == a.id }
        // The message stays pending until the upload ends with the same blob id the peer got.
        waitUntil { AppCore.messages.value[p.phone]!!.single { it.id == a.id }.let { !it.pending && it.attachment!!.blobId == a.blobId } }
        assertArrayEquals(a.key, mine.attachment!!.key)
        p.stop()
    }

    @Test fun incomingAttachmentAndDownload() {
        TestWorld.app()
        val p = TestWorld.peer()
        val id = incoming(p)
        val msg = AppCore.messages.value[p.phone]!!.single { it.id == id }
        assertEquals(AppCore.str().attachFile("doc.pdf"), msg.text)
        // Incoming attachments are not downloaded until asked.
        assertNull(msg.attachment!!.localPath)
        AppCore.downloadAttachment(p.phone, id, false)
        waitUntil { AppCore.messages.value[p.phone]!!.single { it.id == id }.attachment!!.localPath != null }
        assertArrayEquals(bytes, File(AppCore.messages.value[p.phone]!!.single { it.id == id }.attachment!!.localPath!!).readBytes())
        // The id leaves downloading only after the file is written.
        waitUntil { id !in AppCore.downloading.value }
        p.stop()
    }

    /** Forwarding an attachment that was never downloaded: fetched from the relay, sent to another peer. */
    @Test fun forwardAttachment() {
        TestWorld.app()
        val p = TestWorld.peer(); val q = TestWorld.peer()
        val id = incoming(p)
        val att = AppCore.messages.value[p.phone]!!.single { it.id == id }.attachment!!
        // The attachment was never downloaded (localPath null), so forwarding must fetch it from
        // the relay.
        AppCore.forwardAttachment(q.phone, att)
        waitUntil { q.attachments.isNotEmpty() }
        val a = q.attachments.single()
        assertEquals("doc.pdf", a.name)
        assertArrayEquals(bytes, q.fetch(a.blobId, a.token, a.key))
        p.stop(); q.stop()
    }

    @Test fun sendGroupAttachment() {
        TestWorld.app()
        val p = TestWorld.peer()
        val gid = newGroup(p)
        AppCore.sendGroupAttachment(gid, bytes, "audio/ogg", "v.ogg", durationMs = 1234)
        waitUntil { p.signals.any { (it.message as? GroupAttachment)?.groupId == gid } }
        val a = p.signals.firstNotNullOf { it.message as? GroupAttachment }
        assertEquals(1234, a.durationMs)
        assertArrayEquals(bytes, p.fetch(a.blobId, a.token, a.key))
        waitUntil { AppCore.groupMessages.value[gid]!!.single { it.id == a.msgId }.let { !it.pending && !it.failed && it.attachment!!.blobId == a.blobId } }
        // a member's attachment lands as theirs; one naming the group from someone outside it is dropped
        val q = TestWorld.peer()
        // q is not a member of gid. Its attachment naming the group must be dropped.
        runBlocking { q.client.sendSignal(APP_PHONE, GroupAttachment(gid, "ga-0", a.mime, a.name, a.size, a.blobId, a.token, a.key, 1)) }
        // Gives q's signal time to arrive before p's, so "ga-1" landing while "ga-0" is absent
        // shows the drop.
        Thread.sleep(200)
        // Empty thumbnail and 0 duration.
        runBlocking { p.groups.sendAttachment(gid, a.mime, a.name, a.size, a.blobId, a.token, a.key, ByteArray(0), 0, msgId = "ga-1") }
        waitUntil { AppCore.groupMessages.value[gid].orEmpty().any { it.id == "ga-1" } }
        assertFalse(AppCore.groupMessages.value[gid]!!.single { it.id == "ga-1" }.fromMe)
        assertTrue(AppCore.groupMessages.value[gid]!!.none { it.id == "ga-0" })
        p.stop(); q.stop()
    }
}
