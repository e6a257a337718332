/*
 * Holds a long-lived Ed25519 signing pair and an X25519 pair, made by generate or rebuilt by
 * deserialize. Only the two 32-byte private parts are serialized, and both public keys are
 * recomputed on load. sign reuses one signer built from the seed, while verify checks a signature
 * against any given public key.
 */
package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.X25519

/**
 * Long-lived identity: an Ed25519 signing key and an X25519 DH key.
 */
class Identity private constructor(
    private val signSeed: ByteArray,
    val signPublic: ByteArray,
    val dhPrivate: ByteArray,
    val dhPublic: ByteArray,
) {
    private val signer = Ed25519Sign(signSeed)

    fun sign(data: ByteArray): ByteArray = signer.sign(data)

    /** seed (32) || DH private (32). */
    fun serialize(): ByteArray = signSeed + dhPrivate

    companion object {
        const val SERIALIZED_LEN = 64

        fun generate(): Identity {
            val sig = Ed25519Sign.KeyPair.newKeyPair()
            val dhPriv = X25519.generatePrivateKey()
            return Identity(sig.privateKey, sig.publicKey, dhPriv, X25519.publicFromPrivate(dhPriv))
        }

        fun deserialize(bytes: ByteArray): Identity {
            // Any length but 64 is rejected before the blob is split into its two halves.
            require(bytes.size == SERIALIZED_LEN) { "identity blob must be $SERIALIZED_LEN bytes" }
            val seed = bytes.copyOfRange(0, 32)
            val dhPriv = bytes.copyOfRange(32, 64)
            return Identity(
                seed,
                Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey,
                dhPriv,
                X25519.publicFromPrivate(dhPriv),
            )
        }

        fun verify(signPublic: ByteArray, data: ByteArray, signature: ByteArray): Boolean =
            try {
                // Tink signals a bad signature by throwing; the catch maps that, and any other
                // failure such as a wrongly sized key, to false.
                Ed25519Verify(signPublic).verify(signature, data)
                true
            } catch (_: Exception) {
                false
            }
    }
}
