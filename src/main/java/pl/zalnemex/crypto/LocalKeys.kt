/*
 * Keeps one device's private keys and answers recipient-side lookups by id. It also builds upload
 * and registration lists of the public halves and round-trips everything through CBOR. Only a
 * single signed prekey and a single KEM prekey are held. One-time prekeys sit in a mutable map
 * that generation grows and removal shrinks, and the methods touching that map are synchronized on
 * the instance.
 */
package pl.zalnemex.crypto

import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import pl.zalnemex.protocol.ConfirmRequest
import pl.zalnemex.protocol.OpkUpload

/**
 * Everything this device holds privately: the long-term identity, the live signed prekey, the KEM
 * prekey, and the one-time prekeys (each consumed exactly once).
 */
class LocalKeys private constructor(
    val identity: Identity,
    private val spkKey: SignedPrekey,
    private val kemKey: KemPrekey,
    private val opks: MutableMap<Int, OneTimePrekey>,
) : PrekeyPrivateStore {

    /**
     * Only the one held signed prekey can match; any other id gives null.
     */
    override fun spk(id: Int): SignedPrekey? = spkKey.takeIf { it.id == id }

    @Synchronized
    override fun opk(id: Int): OneTimePrekey? = opks[id]

    override fun kem(id: Int): KemPrekey? = kemKey.takeIf { it.id == id }

    @Synchronized
    override fun removeOpk(id: Int) {
        // Removing an unknown id does nothing.
        opks.remove(id)
    }

    /** Generate a fresh batch of one-time prekeys, numbered after the highest existing id. */
    @Synchronized
    fun generateMoreOpks(count: Int): List<OpkUpload> {
        // With ids 1 to 20 present, start is 21 and count 5 makes 21 to 25. An empty map starts at
        // 1, and ids freed below the maximum are not reused.
        val start = (opks.keys.maxOrNull() ?: 0) + 1
        val fresh = (start until start + count).map { Prekeys.generateOneTime(it) }
        // Private halves are stored before the public list is returned, so ids uploaded from it
        // can be found by opk.
        fresh.forEach { opks[it.id] = it }
        return fresh.map { OpkUpload(it.id, it.pub) }
    }

    /** Builds the registration request carrying this device's public keys. */
    @Synchronized
    fun confirmRequest(phone: String, secret: String, regLockProof: ByteArray? = null): ConfirmRequest =
        ConfirmRequest(
            phone = phone,
            secret = secret,
            ikSign = identity.signPublic,
            ikDh = identity.dhPublic,
            spkId = spkKey.id,
            spkPub = spkKey.pub,
            spkSig = spkKey.sig,
            kemId = kemKey.id,
            kemPub = kemKey.pub,
            kemSig = kemKey.sig,
            opks = opks.values.map { OpkUpload(it.id, it.pub) },
            regLockProof = regLockProof,
        )

    @Serializable
    private class Blob(
        val identity: ByteArray,
        val spk: SignedPrekey,
        val kem: KemPrekey,
        val opks: List<OneTimePrekey>,
    )

    @Synchronized
    fun serialize(): ByteArray =
        cbor.encodeToByteArray(Blob.serializer(), Blob(identity.serialize(), spkKey, kemKey, opks.values.toList()))

    companion object {
        const val DEFAULT_OPK_COUNT = 20

        // ignoreUnknownKeys lets decoding skip fields that Blob does not declare.
        private val cbor = Cbor { ignoreUnknownKeys = true }

        fun generate(opkCount: Int = DEFAULT_OPK_COUNT): LocalKeys {
            val identity = Identity.generate()
            val spk = Prekeys.generateSigned(identity, id = 1)
            val kem = Prekeys.generateKem(identity, id = 1)
            val opks = (1..opkCount).associateWith { Prekeys.generateOneTime(it) }.toMutableMap()
            return LocalKeys(identity, spk, kem, opks)
        }

        fun deserialize(bytes: ByteArray): LocalKeys {
            // If the list repeats an id, associateBy keeps the last one.
            val blob = cbor.decodeFromByteArray(Blob.serializer(), bytes)
            return LocalKeys(
                Identity.deserialize(blob.identity),
                blob.spk,
                blob.kem,
                blob.opks.associateBy { it.id }.toMutableMap(),
            )
        }
    }
}
