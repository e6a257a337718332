package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException
import java.security.MessageDigest
import pl.zalnemex.protocol.InitPayload
import pl.zalnemex.protocol.PrekeyBundle

/**
 * Hybrid X3DH: four X25519 agreements plus a KEM shared secret, mixed into one root key.
 */
object X3dh {
    private const val LABEL = "zalnemex-x3dh-v1"
    private const val SALT_LABEL = "zalnemex-x3dh-salt"

    /** INITIATOR. Needs the target's bundle. Throws if its signatures don't verify. */
    @Throws(GeneralSecurityException::class, BadBundle::class)
    fun initiate(
        me: Identity,
        bundle: PrekeyBundle,
    ): Initiation {
        // The bundle is checked before any key material is generated, so an unverified bundle
        // never yields a root.
        if (!Prekeys.verifyBundle(bundle)) {
            throw BadBundle("prekey signatures do not verify against ${bundle.phone}'s identity key")
        }

        val ek = X25519.generatePrivateKey()
        val ekPub = X25519.publicFromPrivate(ek)

        val dh1 = X25519.computeSharedSecret(me.dhPrivate, bundle.spkPub)
        val dh2 = X25519.computeSharedSecret(ek, bundle.ikDh)
        val dh3 = X25519.computeSharedSecret(ek, bundle.spkPub)
        // With no one-time prekey this adds nothing to ikm. The responder must also pass a null
        // opk for the two roots to match.
        val dh4 =
            bundle.opkPub?.let { X25519.computeSharedSecret(ek, it) }
                ?: ByteArray(0)

        val (kemCt, kemSs) = HybridKem.encapsulate(bundle.kemPub)

        // The order kemSs, dh1, dh2, dh3, dh4 must match respond() byte for byte.
        val ikm = kemSs + dh1 + dh2 + dh3 + dh4
        // Initiator identity keys come first, then the responder's. respond() passes the same keys
        // in the same positions.
        val root = deriveRoot(ikm, me.signPublic, me.dhPublic, bundle.ikSign, bundle.ikDh, ekPub, bundle.spkPub, bundle.opkPub, bundle.kemPub, kemCt)
        return Initiation(root, ekPub, kemCt)
    }

    /** RESPONDER. Rebuilds the same ROOT from the initiator's init payload. */
    @Throws(GeneralSecurityException::class)
    fun respond(
        me: Identity,
        spk: SignedPrekey,
        opk: OneTimePrekey?,
        kem: KemPrekey,
        init: InitPayload,
    ): ByteArray {
        // dh1 and dh2 pair the keys opposite to initiate(): spk with the initiator's identity, and
        // our identity with the ephemeral key. X25519 symmetry gives equal secrets.
        val dh1 = X25519.computeSharedSecret(spk.priv, init.ikDh)
        val dh2 = X25519.computeSharedSecret(me.dhPrivate, init.ek)
        val dh3 = X25519.computeSharedSecret(spk.priv, init.ek)
        val dh4 =
            opk?.let { X25519.computeSharedSecret(it.priv, init.ek) }
                ?: ByteArray(0)
        val kemSs = HybridKem.decapsulate(kem.priv, init.kemCt)

        val ikm = kemSs + dh1 + dh2 + dh3 + dh4
        return deriveRoot(ikm, init.ikSign, init.ikDh, me.signPublic, me.dhPublic, init.ek, spk.pub, opk?.pub, kem.pub, init.kemCt)
    }

    class Initiation(
        val root: ByteArray,
        val ek: ByteArray,
        val kemCt: ByteArray,
    )

    class BadBundle(
        message: String,
    ) : Exception(message)

    /**
     * ROOT = HKDF(ikm, salt, LABEL ‖ transcript), where the transcript is a SHA-256 over
     * the label, both identities, the ephemeral key, all prekeys (empty if no one-time
     * prekey) and the KEM ciphertext, and salt = SHA-256(salt label ‖ initiator DH ‖ responder DH).
     */
    private fun deriveRoot(
        ikm: ByteArray,
        aSign: ByteArray,
        aDh: ByteArray,
        bSign: ByteArray,
        bDh: ByteArray,
        ek: ByteArray,
        spkPub: ByteArray,
        opkPub: ByteArray?,
        kemPub: ByteArray,
        kemCt: ByteArray,
    ): ByteArray {
        val transcript =
            MessageDigest.getInstance("SHA-256").apply {
                update(LABEL.toByteArray())
                update(aSign)
                update(aDh)
                update(bSign)
                update(bDh)
                update(ek)
                update(spkPub)
                // A missing one-time prekey adds zero bytes to the transcript.
                update(opkPub ?: ByteArray(0))
                update(kemPub)
                update(kemCt)
            }.digest()
        val salt =
            MessageDigest.getInstance("SHA-256").apply {
                update(SALT_LABEL.toByteArray())
                update(aDh)
                update(bDh)
            }.digest()
        /**
         * Yields a 32-byte root key. The info is LABEL followed by the 32-byte transcript digest.
         */
        return Hkdf.computeHkdf("HMACSHA256", ikm, salt, LABEL.toByteArray() + transcript, 32)
    }
}
