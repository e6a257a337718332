package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.AesGcmJce
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.MessageDigest

/**
 * End-to-end-encryption key agreement + payload AEAD:
 * - raw 32-byte X25519 key agreement;
 * - directional 32-byte keys from HKDF-SHA256(ikm, salt=callUuid, info="zalnemex-e2ee-i"/"zalnemex-e2ee-r" + context);
 * - AES-GCM with the call UUID bound into the associated data.
 * Optionally hybrid with an ML-KEM-768 component ([createHybrid], [hybridTranscript]).
 */
class E2eeSession private constructor(
    private val aeadTx: AesGcmJce,
    private val aeadRx: AesGcmJce,
    private val callUuid: ByteArray,
    /** True when this session was built from [createHybrid]; false from [create]. */
    val postQuantum: Boolean,
    /** Both parties compute the same value; a 12-digit safety-number form derived from the call ikm. */
    val fingerprint: String,
) {
    /** AES-GCM seal `plain`; pre-pends a fresh IV. AAD = [callUuid] (+ [aad]). Null on failure. */
    fun encrypt(plain: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? =
        try { aeadTx.encrypt(plain, callUuid + aad) } catch (_: Exception) { null }

    /** AES-GCM open `blob`. Null on tag failure (tamper / wrong key). */
    fun decrypt(blob: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray? =
        try { aeadRx.decrypt(blob, callUuid + aad) } catch (_: Exception) { null }

    companion object {
        const val PUBKEY_LEN = 32

        private const val FINGERPRINT_DIGITS = 12

        /** Generate a fresh X25519 (priv, pub). pub to exchange; priv stays local. */
        fun generateKeyPair(): Pair<ByteArray, ByteArray> {
            val priv = X25519.generatePrivateKey()
            return priv to X25519.publicFromPrivate(priv)
        }

        /** Build a session from local X25519 priv + peer X25519 pub + [callUuid]. */
        fun create(
            myPrivate: ByteArray,
            theirPublic: ByteArray,
            callUuid: ByteArray,
            initiator: Boolean,
        ): E2eeSession {
            // The non-null assertion turns a null shared secret into a NullPointerException
            // instead of a session.
            val shared = X25519.computeSharedSecret(myPrivate, theirPublic)!!
            return fromIkm(shared, callUuid, ByteArray(0), initiator, postQuantum = false)
        }

        /** Build the hybrid-PQ session (postQuantum=true). ikm = ML-KEM ss ‖ X25519 dh. */
        fun createHybrid(
            sharedX25519: ByteArray,
            sharedKem: ByteArray,
            callUuid: ByteArray,
            transcript: ByteArray,
            initiator: Boolean,
        ): E2eeSession {
            // Order is KEM secret first, then X25519; both sides must concatenate identically or
            // the derived keys differ.
            val ikm = sharedKem + sharedX25519
            return fromIkm(ikm, callUuid, transcript, initiator, postQuantum = true)
        }

        /**
         * SHA-256 over the hybrid label, both sides' public values and the KEM ciphertext;
         * used as HKDF context for the hybrid session.
         */
        fun hybridTranscript(
            xPubInitiator: ByteArray,
            kemPubInitiator: ByteArray,
            xPubResponder: ByteArray,
            kemCiphertext: ByteArray,
        ): ByteArray {
            // Field order is fixed and each field is fed without a length prefix, so both sides
            // must pass the same values in the same order.
            val md = MessageDigest.getInstance("SHA-256")
            md.update(HYBRID_LABEL.toByteArray())
            md.update(xPubInitiator)
            md.update(kemPubInitiator)
            md.update(xPubResponder)
            md.update(kemCiphertext)
            return md.digest()
        }

        private fun fromIkm(
            ikm: ByteArray,
            callUuid: ByteArray,
            context: ByteArray,
            initiator: Boolean,
            postQuantum: Boolean,
        ): E2eeSession {
            // The two directions use distinct info labels, so initiator-to-responder and
            // responder-to-initiator traffic never share a key.
            val iKey = Hkdf.computeHkdf("HMACSHA256", ikm, callUuid, INFO_INITIATOR.toByteArray() + context, 32)
            val rKey = Hkdf.computeHkdf("HMACSHA256", ikm, callUuid, INFO_RESPONDER.toByteArray() + context, 32)
            // Swapping by role makes one side's tx key equal the peer's rx key; both sides calling
            // with the same initiator value would leave them unable to read each other.
            val tx = if (initiator) iKey else rKey
            val rx = if (initiator) rKey else iKey
            return E2eeSession(
                aeadTx = AesGcmJce(tx),
                aeadRx = AesGcmJce(rx),
                callUuid = callUuid,
                postQuantum = postQuantum,
                fingerprint = fingerprintOf(ikm, callUuid, context),
            )
        }

        private fun fingerprintOf(ikm: ByteArray, callUuid: ByteArray, context: ByteArray): String {
            // A separate info label keeps the fingerprint independent of both traffic keys while
            // still binding the context.
            val raw = Hkdf.computeHkdf("HMACSHA256", ikm, callUuid, INFO_FINGERPRINT.toByteArray() + context, 8)
            // 8 bytes big-endian into a long; shift right by one to keep it non-negative.
            var v = 0L
            for (b in raw) v = (v shl 8) or (b.toLong() and 0xFF)
            // ushr 1 gives a 63-bit non-negative value; mod 10^12 leaves at most 12 digits, e.g.
            // 42 pads to "0000 0000 0042".
            v = (v ushr 1) % 1_000_000_000_000L // < 10^12
            return v.toString().padStart(FINGERPRINT_DIGITS, '0').let {
                "${it.substring(0, 4)} ${it.substring(4, 8)} ${it.substring(8, 12)}"
            }
        }

        private const val HYBRID_LABEL = "zalnemex-e2ee-hybrid-v1"
        private const val INFO_INITIATOR = "zalnemex-e2ee-i"
        private const val INFO_RESPONDER = "zalnemex-e2ee-r"
        private const val INFO_FINGERPRINT = "zalnemex-e2ee-fp"
    }
}
