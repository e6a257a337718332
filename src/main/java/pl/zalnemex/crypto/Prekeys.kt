/*
 * Generates X25519 signed prekeys, hybrid KEM prekeys and unsigned one-time X25519 prekeys, and
 * checks a received bundle. The signed and KEM public keys are signed by the identity over a fixed
 * context string placed before the key bytes. verifyBundle rebuilds the same byte strings, so both
 * sides must use identical context constants.
 */
package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.X25519
import pl.zalnemex.protocol.PrekeyBundle

/**
 * Prekey generation. Signatures bind the signed and KEM prekeys to the identity key.
 */
object Prekeys {
    /**
     * Changing either context string makes every signature issued before the change fail in
     * verifyBundle.
     */
    const val SIG_CONTEXT_SPK = "zalnemex-spk-v1"
    const val SIG_CONTEXT_KEM = "zalnemex-kempk-v1"

    fun generateSigned(
        identity: Identity,
        id: Int,
    ): SignedPrekey {
        val priv = X25519.generatePrivateKey()
        val pub = X25519.publicFromPrivate(priv)
        val sig = identity.sign(SIG_CONTEXT_SPK.toByteArray() + pub)
        return SignedPrekey(id, priv, pub, sig)
    }

    fun generateKem(
        identity: Identity,
        id: Int,
    ): KemPrekey {
        val (priv, pub) = HybridKem.generateKeyPair()
        val sig = identity.sign(SIG_CONTEXT_KEM.toByteArray() + pub)
        return KemPrekey(id, priv, pub, sig)
    }

    /** One-time Curve25519 prekey. */
    fun generateOneTime(id: Int): OneTimePrekey {
        val priv = X25519.generatePrivateKey()
        return OneTimePrekey(id, priv, X25519.publicFromPrivate(priv))
    }

    /** Verify a bundle's prekey signatures against its identity signing key. */
    fun verifyBundle(bundle: PrekeyBundle): Boolean {
        val okSpk = Identity.verify(bundle.ikSign, SIG_CONTEXT_SPK.toByteArray() + bundle.spkPub, bundle.spkSig)
        // The && short-circuits, so the KEM signature is checked only when the signed prekey
        // signature passes.
        return okSpk && Identity.verify(bundle.ikSign, SIG_CONTEXT_KEM.toByteArray() + bundle.kemPub, bundle.kemSig)
    }
}
