/*
 * Keeps one end-to-end session per peer: X3DH sets it up and a Double Ratchet encrypts each
 * message. The peer's state is stored as CBOR through SessionStore. establishOutbound builds the
 * initiator ratchet from a pre-key bundle. encrypt then repeats the X3DH header in every
 * InitPayload until a reply arrives, and after that sends ChainPayload. decrypt answers an
 * InitPayload by building the responder ratchet. A ChainPayload is tried against both ratchets.
 */
package pl.zalnemex.crypto

import java.security.GeneralSecurityException
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.protocol.ChainPayload
import pl.zalnemex.protocol.E2ePayload
import pl.zalnemex.protocol.InitPayload
import pl.zalnemex.protocol.PrekeyBundle

/**
 * The 1:1 message layer. "Lower" phone number is the deterministic X3DH initiator, so both sides
 * converge on the same root key — but each side keeps a FALLBACK receive ratchet, learned lazily,
 * to survive the other side initiating concurrently (simultaneous open).
 */
class SessionManager(
    private val me: Identity,
    private val myPhone: String,
    private val sessions: SessionStore,
    private val prekeys: PrekeyPrivateStore,
) {
    /**
     * keyChanged can only be true from decryptInit, when the sender's signing identity differs
     * from the one stored.
     */
    class Decrypted(val plaintext: ByteArray, val keyChanged: Boolean)

    /**
     * Holds the X3DH header that the initiator repeats in each InitPayload until the peer is known
     * to hold the session.
     */
    @Serializable
    private class PendingInit(
        val ek: ByteArray, val kemCt: ByteArray, val spkId: Int, val opkId: Int?, val kemId: Int,
    )

    /**
     * mine is the serialized ratchet this side initiated and theirs is the one built from the
     * peer's InitPayload. theirsEk is that payload's ephemeral key, kept to spot resent inits.
     */
    @Serializable
    private class PeerState(
        var mine: ByteArray? = null,
        var theirs: ByteArray? = null,
        var theirsEk: ByteArray? = null,
        var pendingInit: PendingInit? = null,
        var peerIkSign: ByteArray? = null,
        var peerIkDh: ByteArray? = null,
    )

    /**
     * This is a plain string comparison, so "+48100" < "+4820" because '1' < '2'.
     */
    private fun mineWins(peer: String): Boolean = myPhone < peer

    // ---- encrypt -----------------------------------------------------------------------------

    // encrypt, decrypt and establishOutbound each load, change and save the peer's state, so a send
    // and a receive for one peer at once run one after the other and lose no ratchet step.
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun encrypt(peer: String, plaintext: ByteArray, ad: ByteArray): E2ePayload? {
        // Returns null when nothing is stored for this peer.
        val st = loadState(peer) ?: return null
        // When both ratchets exist, the tie-break picks one. When only one exists, that one is
        // used.
        val iAmInitiator: Boolean = when {
            st.mine != null && st.theirs != null -> mineWins(peer)
            st.mine != null -> true
            st.theirs != null -> false
            else -> return null // no session
        }
        if (!iAmInitiator) {           // the losing initiator ratchet is discarded
            st.mine = null
            st.pendingInit = null
        }
        // If the chosen blob is missing or fails to deserialize, that slot is cleared and saved
        // before returning null.
        val dr = ratchet(if (iAmInitiator) st.mine else st.theirs)
            ?: run {
                if (iAmInitiator) { st.mine = null; st.pendingInit = null } else st.theirs = null
                saveState(peer, st); return null
            }
        val m = dr.encrypt(plaintext, ad)
        if (iAmInitiator) st.mine = dr.serialize() else st.theirs = dr.serialize()
        // pendingInit stays set until decryptChain succeeds on mine, so every message sent before
        // then carries the full header.
        val pending = if (iAmInitiator) st.pendingInit else null
        val payload: E2ePayload = if (pending != null) {
            InitPayload(
                me.signPublic, me.dhPublic, pending.ek, pending.spkId,
                pending.opkId, pending.kemId, pending.kemCt, m.n, m.ct, m.dhPub, m.pn,
            )
        } else ChainPayload(m.n, m.ct, m.dhPub, m.pn)
        saveState(peer, st)
        return payload
    }

    /**
     * Returns null both for a null blob and for a blob that throws while deserializing.
     */
    private fun ratchet(blob: ByteArray?): DoubleRatchet? = blob?.runCatching { DoubleRatchet.deserialize(this) }?.getOrNull()

    fun hasSession(peer: String): Boolean {
        val st = loadState(peer) ?: return false
        // A pending init alone counts as a session, even if the mine blob does not parse.
        return st.pendingInit != null || ratchet(st.mine) != null || ratchet(st.theirs) != null
    }

    fun peerIdentityKey(peer: String): ByteArray? = loadState(peer)?.peerIkSign

    @Synchronized
    @Throws(GeneralSecurityException::class, KeyChangedException::class, X3dh.BadBundle::class)
    fun establishOutbound(peer: String, bundle: PrekeyBundle, force: Boolean = false) {
        // A bundle whose identity differs from the stored one throws unless force is set. With
        // force, every ratchet and the pending header are wiped first.
        val st = loadState(peer) ?: PeerState()
        val known = st.peerIkSign
        if (known != null && !known.contentEquals(bundle.ikSign)) {
            if (!force) throw KeyChangedException(peer)
            st.mine = null; st.theirs = null; st.theirsEk = null; st.pendingInit = null
        }
        // Each call replaces mine and pendingInit with fresh ones, even when the identity is
        // unchanged.
        val x = X3dh.initiate(me, bundle)
        st.mine = DoubleRatchet.initiator(x.root, bundle.spkPub).serialize()
        st.pendingInit = PendingInit(x.ek, x.kemCt, bundle.spkId, bundle.opkId, bundle.kemId)
        st.peerIkSign = bundle.ikSign
        st.peerIkDh = bundle.ikDh
        saveState(peer, st)
    }

    // ---- decrypt -----------------------------------------------------------------------------

    @Synchronized
    fun decrypt(peer: String, payload: E2ePayload, ad: ByteArray): Decrypted? = when (payload) {
        is InitPayload -> decryptInit(peer, payload, ad)
        is ChainPayload -> decryptChain(peer, payload, ad)
    }

    private fun decryptInit(peer: String, p: InitPayload, ad: ByteArray): Decrypted? {
        val st = loadState(peer) ?: PeerState()
        val known = st.peerIkSign
        // A changed key is reported to the caller but does not stop decryption.
        val keyChanged = known != null && !known.contentEquals(p.ikSign)

        // A resent InitPayload with the same ephemeral key reuses the existing ratchet, so X3DH is
        // not rerun and the chain is not reset.
        val duplicate = st.theirsEk?.contentEquals(p.ek) == true && ratchet(st.theirs) != null
        var consumedOpk: Int? = null
        if (!duplicate) {
            // A missing signed, one-time or KEM pre-key makes the message undecryptable, so null
            // is returned.
            val spk = prekeys.spk(p.spkId) ?: return null
            val opkPriv = p.opkId?.let { prekeys.opk(it) ?: return null }
            val kemPriv = prekeys.kem(p.kemId) ?: return null
            // Any X3DH failure is turned into null.
            val root = runCatching { X3dh.respond(me, spk, opkPriv, kemPriv, p) }.getOrNull() ?: return null
            st.theirs = DoubleRatchet.responder(root, spk.priv, spk.pub).serialize()
            // Our own ratchet was built on the old identity, which the peer no longer holds.
            if (keyChanged) { st.mine = null; st.pendingInit = null }
            st.theirsEk = p.ek
            st.peerIkSign = p.ikSign
            st.peerIkDh = p.ikDh
            consumedOpk = p.opkId
        }

        val dr = ratchet(st.theirs) ?: return null
        val pt = dr.decrypt(p.dhPub, p.pn, p.seq, p.ct, ad) ?: return null
        st.theirs = dr.serialize()
        saveState(peer, st)
        consumedOpk?.let { prekeys.removeOpk(it) } // one-time pre-key consumed only after success
        return Decrypted(pt, keyChanged)
    }

    private fun decryptChain(peer: String, p: ChainPayload, ad: ByteArray): Decrypted? {
        val st = loadState(peer) ?: return null
        // The ratchet favoured by the tie-break is tried first, and the other ratchet is the
        // fallback.
        val order = if (mineWins(peer)) listOf(true, false) else listOf(false, true)
        for (isMine in order) {
            val dr = ratchet(if (isMine) st.mine else st.theirs) ?: continue
            val pt = dr.decrypt(p.dhPub, p.pn, p.seq, p.ct, ad) ?: continue
            // Success on mine proves the peer holds our session, so later sends drop the header.
            if (isMine) { st.mine = dr.serialize(); st.pendingInit = null } else st.theirs = dr.serialize()
            saveState(peer, st)
            return Decrypted(pt, false)
        }
        return null
    }

    /**
     * Returns null only when the store has nothing. A decode failure throws.
     */
    private fun loadState(peer: String): PeerState? =
        sessions.load(peer)?.let { cbor.decodeFromByteArray<PeerState>(it) }

    private fun saveState(peer: String, st: PeerState) =
        sessions.save(peer, cbor.encodeToByteArray(st))

    /**
     * ignoreUnknownKeys lets stored state that has extra fields still decode.
     */
    private companion object { private val cbor = Cbor { ignoreUnknownKeys = true } }
}
