package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.X25519
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import pl.zalnemex.protocol.ChainPayload
import pl.zalnemex.protocol.E2ePayload
import pl.zalnemex.protocol.Envelope
import pl.zalnemex.protocol.InitPayload
import pl.zalnemex.protocol.PayloadWire
import pl.zalnemex.protocol.PrekeyBundle
import pl.zalnemex.protocol.Wire

class SessionCryptoTest {
    /**
     * The bundle uses the first one-time prekey; passing spkSig replaces the real signature so a
     * forged bundle can be built.
     */
    private fun bundleOf(phone: String, k: LocalKeys, spkSig: ByteArray? = null): PrekeyBundle {
        val r = k.confirmRequest(phone, "x")
        val opk = r.opks.first()
        return PrekeyBundle(phone, r.ikSign, r.ikDh, r.spkId, r.spkPub, spkSig ?: r.spkSig, opk.id, opk.pub, r.kemId, r.kemPub, r.kemSig)
    }

    /** Through the wire codecs, as an Envelope carries the payload. */
    private fun wire(p: pl.zalnemex.protocol.E2ePayload) =
        PayloadWire.decode((Wire.decode(Wire.encode(Envelope("i", "a", "b", 1, PayloadWire.encode(p)))) as Envelope).payload)

    /** X3DH (hybrid) + double ratchet round trip, out-of-order delivery, wrong AD, changed identity, forged bundle. */
    @Test
    fun x3dhAndRatchet() {
        val ka = LocalKeys.generate(); val kb = LocalKeys.generate()
        val a = SessionManager(ka.identity, "+481", MapSessionStore(), ka)
        val b = SessionManager(kb.identity, "+482", MapSessionStore(), kb)
        val ad = "ad".toByteArray(); val bad = "bad".toByteArray()
        a.establishOutbound("+482", bundleOf("+482", kb))
        val p1 = wire(a.encrypt("+482", "hi".toByteArray(), ad)!!)
        // The first message before any reply carries the handshake.
        assertTrue(p1 is InitPayload)
        // A wrong AD gives null without spending the message: the next line still decrypts it.
        assertNull(b.decrypt("+481", p1, bad))
        assertEquals("hi", String(b.decrypt("+481", p1, ad)!!.plaintext))
        val p2 = wire(b.encrypt("+481", "yo".toByteArray(), ad)!!)
        // b already has the session, so its reply is a plain chain message.
        assertTrue(p2 is ChainPayload)
        assertEquals("yo", String(a.decrypt("+482", p2, ad)!!.plaintext))
        // after the reply, a's messages are plain chain messages; deliver them out of order
        val p3 = wire(a.encrypt("+482", "3".toByteArray(), ad)!!)
        val p4 = wire(a.encrypt("+482", "4".toByteArray(), ad)!!)
        assertTrue(p3 is ChainPayload)
        // p4 before p3: b must keep the skipped key for p3, and the failed wrong-AD try below must
        // not use it up.
        assertEquals("4", String(b.decrypt("+481", p4, ad)!!.plaintext))
        assertNull(b.decrypt("+481", p3, bad))
        assertEquals("3", String(b.decrypt("+481", p3, ad)!!.plaintext))
        // a replayed message does not decrypt again
        assertNull(b.decrypt("+481", p3, ad))
        // a changed ciphertext is rejected
        val c = p4 as ChainPayload
        // The first ciphertext byte is changed; seq, dhPub and pn are kept.
        assertNull(b.decrypt("+481", ChainPayload(c.seq, c.ct.copyOf().also { it[0] = (it[0] + 1).toByte() }, c.dhPub, c.pn), ad))

        // the peer's identity changes: refused unless forced
        val kb2 = LocalKeys.generate()
        // A different identity for a known number throws unless force is set.
        try { a.establishOutbound("+482", bundleOf("+482", kb2)); fail("key change accepted") } catch (_: KeyChangedException) {}
        a.establishOutbound("+482", bundleOf("+482", kb2), force = true)
        assertArrayEquals(kb2.identity.signPublic, a.peerIdentityKey("+482"))
        // the forced session works with the new keys, and not with the old ones
        val b2 = SessionManager(kb2.identity, "+482", MapSessionStore(), kb2)
        assertEquals("new", String(b2.decrypt("+481", wire(a.encrypt("+482", "new".toByteArray(), ad)!!), ad)!!.plaintext))
        // The old install's session no longer decrypts a's messages.
        assertNull(b.decrypt("+481", wire(a.encrypt("+482", "x".toByteArray(), ad)!!), ad))
        // the peer reinstalls once more and opens the session itself: our reply reaches its new identity
        val kb3 = LocalKeys.generate()
        val b3 = SessionManager(kb3.identity, "+482", MapSessionStore(), kb3)
        b3.establishOutbound("+481", bundleOf("+481", ka))
        // An incoming session from a new identity is accepted but flagged as keyChanged.
        assertTrue(a.decrypt("+482", wire(b3.encrypt("+481", "again".toByteArray(), ad)!!), ad)!!.keyChanged)
        assertEquals("back", String(b3.decrypt("+481", wire(a.encrypt("+482", "back".toByteArray(), ad)!!), ad)!!.plaintext))

        // a bundle whose signed prekey signature does not verify is refused
        val sig = bundleOf("+483", LocalKeys.generate()).spkSig.copyOf().also { it[3] = (it[3] + 1).toByte() }
        val k3 = LocalKeys.generate()
        try { a.establishOutbound("+483", bundleOf("+483", k3, sig)); fail("forged bundle accepted") } catch (_: X3dh.BadBundle) {}
        // A refused bundle leaves no session behind.
        assertTrue(!a.hasSession("+483"))
    }

    /** Sending to a peer while its messages are being decrypted loses neither side's ratchet step. */
    @Test
    fun sendWhileReceiving() {
        val ka = LocalKeys.generate(); val kb = LocalKeys.generate()
        val a = SessionManager(ka.identity, "+481", MapSessionStore(), ka)
        val b = SessionManager(kb.identity, "+482", MapSessionStore(), kb)
        val ad = "ad".toByteArray()
        a.establishOutbound("+482", bundleOf("+482", kb))
        // One round first, so b holds the session before the concurrent part.
        b.decrypt("+481", a.encrypt("+482", "hi".toByteArray(), ad)!!, ad)!!
        // All 200 are encrypted before the thread starts, so only b's decrypts run alongside its
        // encrypts.
        val fromA = (1..200).map { a.encrypt("+482", "$it".toByteArray(), ad)!! }
        val fromB = Collections.synchronizedList(mutableListOf<E2ePayload>())
        // The sender waits on the latch, so its encrypts overlap the decrypts below.
        val go = CountDownLatch(1)
        val sender = Thread { go.await(); repeat(200) { fromB += b.encrypt("+481", "$it".toByteArray(), ad)!! } }
        sender.start()
        go.countDown()
        val received = fromA.count { b.decrypt("+481", it, ad) != null }
        sender.join()
        assertEquals(200, received)
        // Every one of b's 200 messages must still decrypt after the overlap.
        assertEquals(200, fromB.count { a.decrypt("+482", it, ad) != null })
    }

    /** Hybrid call session: both sides agree, wrong AD or a changed KEM ciphertext give no plaintext. */
    @Test
    fun hybridCallSession() {
        val uuid = ByteArray(16) { it.toByte() }
        val (xPrivA, xPubA) = E2eeSession.generateKeyPair()
        val (kemPriv, kemPub) = HybridKem.generateKeyPair()
        val (xPrivB, xPubB) = E2eeSession.generateKeyPair()
        // The callee encapsulates to the caller's KEM key; the caller decapsulates the same
        // ciphertext below.
        val (kemCt, kemSharedB) = HybridKem.encapsulate(kemPub)
        val transcript = E2eeSession.hybridTranscript(xPubA, kemPub, xPubB, kemCt)
        // Both sides pass the same transcript; the last argument is true only for the caller.
        val callee = E2eeSession.createHybrid(X25519.computeSharedSecret(xPrivB, xPubA), kemSharedB, uuid, transcript, false)
        val caller = E2eeSession.createHybrid(X25519.computeSharedSecret(xPrivA, xPubB), HybridKem.decapsulate(kemPriv, kemCt), uuid, transcript, true)
        assertTrue(caller.postQuantum)
        assertEquals(caller.fingerprint, callee.fingerprint)
        val frame = ByteArray(120) { (it * 7).toByte() }
        assertArrayEquals(frame, callee.decrypt(caller.encrypt(frame, byteArrayOf(5))!!, byteArrayOf(5)))
        assertArrayEquals(frame, caller.decrypt(callee.encrypt(frame)!!))
        // The frame was sealed with AD 5 and is opened with AD 6.
        assertNull(callee.decrypt(caller.encrypt(frame, byteArrayOf(5))!!, byteArrayOf(6)))
        // a caller's own frame does not decrypt with its own rx key (directional keys)
        assertNull(caller.decrypt(caller.encrypt(frame)!!))
        // a changed KEM ciphertext yields another secret, so another session
        val ct2 = kemCt.copyOf().also { it[0] = (it[0] + 1).toByte() }
        // Decapsulating the changed ciphertext still yields a secret, just another one, so the
        // mismatch only shows in the fingerprint and in decryption.
        val forged = E2eeSession.createHybrid(X25519.computeSharedSecret(xPrivA, xPubB), HybridKem.decapsulate(kemPriv, ct2), uuid, transcript, true)
        assertNotEquals(callee.fingerprint, forged.fingerprint)
        assertNull(callee.decrypt(forged.encrypt(frame)!!))
        // plain X25519 sessions agree as well
        val s1 = E2eeSession.create(xPrivA, xPubB, uuid, true); val s2 = E2eeSession.create(xPrivB, xPubA, uuid, false)
        assertArrayEquals(frame, s2.decrypt(s1.encrypt(frame)!!))
    }
}
