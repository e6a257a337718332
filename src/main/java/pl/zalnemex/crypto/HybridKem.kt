package pl.zalnemex.crypto

import org.bouncycastle.crypto.generators.MLKEMKeyPairGenerator
import org.bouncycastle.crypto.kems.MLKEMExtractor
import org.bouncycastle.crypto.kems.MLKEMGenerator
import org.bouncycastle.crypto.params.MLKEMKeyGenerationParameters
import org.bouncycastle.crypto.params.MLKEMParameters
import org.bouncycastle.crypto.params.MLKEMPrivateKeyParameters
import org.bouncycastle.crypto.params.MLKEMPublicKeyParameters
import java.security.SecureRandom

/** ML-KEM-768 (FIPS 203) via Bouncy Castle. Byte sizes:
 *  pk 1184 / ciphertext 1088 / shared secret 32. */
object HybridKem {
    private val params = MLKEMParameters.ml_kem_768
    const val PUBKEY_LEN = 1184
    const val CIPHERTEXT_LEN = 1088
    const val SECRET_LEN = 32

    /** Fresh ML-KEM-768 keypair. Returns (privateEncoded, publicEncoded). */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val gen = MLKEMKeyPairGenerator()
        gen.init(MLKEMKeyGenerationParameters(SecureRandom(), params))
        val kp = gen.generateKeyPair()
        val priv = (kp.private as MLKEMPrivateKeyParameters).encoded
        val pub = (kp.public as MLKEMPublicKeyParameters).encoded
        return priv to pub
    }

    /** KEM encap against the peer's public key. Returns
     *  (ciphertext, sharedSecret). */
    fun encapsulate(peerPublic: ByteArray): Pair<ByteArray, ByteArray> {
        // Length is checked up front so a malformed key fails with a clear message before parsing.
        require(peerPublic.size == PUBKEY_LEN) { "ML-KEM public key must be $PUBKEY_LEN bytes" }
        val pub = MLKEMPublicKeyParameters(params, peerPublic)
        val generator = MLKEMGenerator(SecureRandom())
        val enc = generator.generateEncapsulated(pub)
        // The ciphertext goes to the peer; the secret stays local and is fed into createHybrid as
        // sharedKem.
        return enc.encapsulation to enc.secret
    }

    /** KEM decap with the local private key + the received
     *  ciphertext. Returns the shared secret. */
    fun decapsulate(myPrivate: ByteArray, ciphertext: ByteArray): ByteArray {
        // Only the ciphertext length is checked; the private key encoding is passed to Bouncy
        // Castle as given.
        require(ciphertext.size == CIPHERTEXT_LEN) {
            "ML-KEM ciphertext must be $CIPHERTEXT_LEN bytes"
        }
        val priv = MLKEMPrivateKeyParameters(params, myPrivate)
        val extractor = MLKEMExtractor(priv)
        return extractor.extractSecret(ciphertext)
    }
}
