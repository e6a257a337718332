package pl.zalnemex.crypto

import com.google.crypto.tink.subtle.AesGcmJce
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

/**
 * Double Ratchet (Signal): bez szyfrowania nagłówków, ratchet na parach X25519, AES-256-GCM na wiadomość,
 * ratchetowany łańcuch kluczy i ograniczony bufor pominiętych kluczy (limit MAX_SKIP).
 * Nagłówek wiadomości doklejony do AD sesji (header wiadomości wiązany).
 */
class DoubleRatchet private constructor(private val st: State) {
    class Message(val dhPub: ByteArray, val pn: Int, val n: Int, val ct: ByteArray)

    /** KDF symetryczny KDF_CK (maszyna Signal): mk = HMAC(ck, 0x01), ck' = HMAC(ck, 0x02). */
    private fun kdfCk(ck: ByteArray): Pair<ByteArray, ByteArray> {
        val mk = hmac(ck, MK_STEP)
        val ckNext = hmac(ck, CK_STEP)
        return ckNext to mk
    }

    fun encrypt(plaintext: ByteArray, ad: ByteArray): Message {
        val cks = st.cks ?: error("brak łańcucha wysyłkowego (responder musi najpierw odebrać)")
        val (ckNext, mk) = kdfCk(cks)
        st.cks = ckNext
        val n = st.ns
        st.ns++
        val ct = AesGcmJce(mk).encrypt(plaintext, ad + header(st.dhsPub, st.pn, n))
        return Message(st.dhsPub, st.pn, n, ct)
    }

    /** Null na niepowodzeniu uwierzytelniania. Nieudane odszyfrowania stanowo cofnięte (sondowanie bez stanu). */
    fun decrypt(dhPub: ByteArray, pn: Int, n: Int, ct: ByteArray, ad: ByteArray): ByteArray? {
        if (dhPub.size != 32 || pn < 0 || n < 0) return null
        val w = st.deepCopy() // cofnij każdą mutację przy niepowodzeniu — sondowanie nie może skorumpować stan
        // Any exception inside the ratchet step is folded into a null result here, so a malformed
        // or forged message can never surface as a throw to the caller.
        val out = runCatching { decryptInto(w, dhPub, pn, n, ct, ad) }.getOrNull()
        if (out == null) return null
        // Working state is committed only after authentication succeeds, so a probe with a forged
        // header cannot advance counters, rotate keys or evict skipped keys.
        st.copyFrom(w)
        return out
    }

    private fun decryptInto(w: State, dhPub: ByteArray, pn: Int, n: Int, ct: ByteArray, ad: ByteArray): ByteArray? {
        val key = skKey(dhPub, n)
        // A buffered key is removed only when it opens the message, so each skipped key decrypts
        // at most once and a failed attempt keeps it for the genuine message.
        w.skipped[key]?.let { mk -> return tryDec(mk, ct, ad, dhPub, pn, n)?.also { w.skipped.remove(key) } }
        // A new remote ratchet key first files the rest of the old receiving chain up to pn as
        // skipped keys, so late messages from the previous chain stay readable.
        if (w.dhrPub == null || !dhPub.contentEquals(w.dhrPub)) {
            if (!skipMessageKeys(w, pn)) return null
            dhRatchet(w, dhPub)
        }
        if (!skipMessageKeys(w, n)) return null
        val ckr = w.ckr ?: return null
        val (ckNext, mk) = kdfCk(ckr)
        val pt = tryDec(mk, ct, ad, dhPub, pn, n) ?: return null
        // The receiving chain moves on only after this message authenticates, so a bad ciphertext
        // leaves ckr and nr unchanged.
        w.ckr = ckNext
        w.nr++
        return pt
    }

    private fun tryDec(mk: ByteArray, ct: ByteArray, ad: ByteArray, dhPub: ByteArray, pn: Int, n: Int): ByteArray? =
        runCatching { AesGcmJce(mk).decrypt(ct, ad + header(dhPub, pn, n)) }.getOrNull()

    private fun skipMessageKeys(w: State, until: Int): Boolean {
        // With no receiving chain there is nothing to derive, so this succeeds only if no keys
        // need skipping.
        val ckr = w.ckr ?: return until == w.nr
        // A number below nr is either already read or held in the buffer; nothing new is derived
        // for it.
        if (until < w.nr) return true
        // One message may force at most MAX_SKIP derivations, for example nr 0 and until 513 is
        // refused.
        if (until - w.nr > MAX_SKIP) return false
        val dhrPub = w.dhrPub!!
        var c = ckr
        while (w.nr < until) {
            val (cn, mk) = kdfCk(c)
            c = cn
            w.skipped[skKey(dhrPub, w.nr)] = mk
            w.nr++
        }
        w.ckr = c
        // The map keeps insertion order, so the oldest skipped keys are evicted first once the
        // buffer exceeds MAX_SKIP.
        while (w.skipped.size > MAX_SKIP) w.skipped.remove(w.skipped.keys.first()) // ogranicz pamięć
        return true
    }

    private fun dhRatchet(w: State, dhPub: ByteArray) {
        // The current sending count becomes pn, so the peer knows how many keys to keep from this
        // sending chain before switching.
        w.pn = w.ns
        w.ns = 0
        w.nr = 0
        w.dhrPub = dhPub
        val (rk1, ckr) = kdfRk(w.rk, dh(w.dhsPriv, dhPub))
        w.rk = rk1
        w.ckr = ckr
        // A fresh sending pair per ratchet step means a later leak of dhsPriv cannot rebuild
        // earlier sending chains.
        w.dhsPriv = X25519.generatePrivateKey()
        w.dhsPub = X25519.publicFromPrivate(w.dhsPriv)
        val (rk2, cks) = kdfRk(w.rk, dh(w.dhsPriv, dhPub))
        w.rk = rk2
        w.cks = cks
    }

    val sentCount: Int get() = st.ns

    fun serialize(): ByteArray = cbor.encodeToByteArray(st)

    /** Ratchet state, persisted as CBOR. [skipped] maps skKey(dhPub, n) to the skipped message key. */
    @Serializable
    private class State(
        var rk: ByteArray,
        var dhsPriv: ByteArray,
        var dhsPub: ByteArray,
        var dhrPub: ByteArray? = null,
        var cks: ByteArray? = null,
        var ckr: ByteArray? = null,
        var ns: Int = 0,
        var nr: Int = 0,
        var pn: Int = 0,
        val skipped: MutableMap<String, ByteArray> = linkedMapOf(),
    ) {
        // The map is copied so that work on the copy leaves the live buffer untouched until
        // copyFrom.
        fun deepCopy() = State(rk, dhsPriv, dhsPub, dhrPub, cks, ckr, ns, nr, pn, LinkedHashMap(skipped))

        fun copyFrom(o: State) {
            rk = o.rk; dhsPriv = o.dhsPriv; dhsPub = o.dhsPub; dhrPub = o.dhrPub
            cks = o.cks; ckr = o.ckr; ns = o.ns; nr = o.nr; pn = o.pn
            skipped.clear(); skipped.putAll(o.skipped)
        }
    }

    companion object {
        /** Maks. pominiętych kluczy na wiadomość i całkowity rozmiar bufora. */
        const val MAX_SKIP = 512
        private const val INFO_RK = "zalnemex-dr-rk"
        private val MK_STEP = byteArrayOf(0x01)
        private val CK_STEP = byteArrayOf(0x02)
        private val cbor = Cbor { ignoreUnknownKeys = true }

        /** Initiator: bierze sekret główny i zdalny klucz ratchetowy respondera. */
        fun initiator(root: ByteArray, remoteRatchetPub: ByteArray): DoubleRatchet {
            val dhs0Priv = X25519.generatePrivateKey()
            val st = State(root, dhs0Priv, X25519.publicFromPrivate(dhs0Priv), remoteRatchetPub)
            val (rk1, cks0) = kdfRk(root, dh(dhs0Priv, remoteRatchetPub))
            st.rk = rk1
            st.cks = cks0
            return DoubleRatchet(st)
        }

        /** Responder: bierze sekret główny i własną parę ratchetową. Pierwsze odszyfrowanie wykonuje ratchet,
         *  który też oblicza pierwszy łańcuch wysyłkowy — do tego czasu szyfrowanie rzuci wyjątek. */
        fun responder(root: ByteArray, ratchetPriv: ByteArray, ratchetPub: ByteArray): DoubleRatchet =
            DoubleRatchet(State(root, ratchetPriv, ratchetPub))

        /** Restore a persisted ratchet. */
        fun deserialize(bytes: ByteArray): DoubleRatchet = DoubleRatchet(cbor.decodeFromByteArray<State>(bytes))

        private fun dh(priv: ByteArray, pub: ByteArray) = X25519.computeSharedSecret(priv, pub)

        private fun kdfRk(rk: ByteArray, dhOut: ByteArray): Pair<ByteArray, ByteArray> {
            // 64 bytes of HKDF output split into the next 32-byte root key and a 32-byte chain
            // key.
            val okm = Hkdf.computeHkdf("HMACSHA256", dhOut, rk, INFO_RK.toByteArray(Charsets.UTF_8), 64)
            return okm.copyOfRange(0, 32) to okm.copyOfRange(32, 64)
        }
        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        /**
         * The header is 40 bytes: a 32-byte key followed by pn and n as 4-byte big-endian values;
         * for example n 1 gives bytes 00 00 00 01.
         */
        private fun header(dhPub: ByteArray, pn: Int, n: Int): ByteArray =
            dhPub + intBytes(pn) + intBytes(n)

        private fun intBytes(v: Int): ByteArray = byteArrayOf(
            (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
        )
        /**
         * Lowercase hex of the key plus the index gives a string map key, which survives CBOR and
         * compares by value, unlike a ByteArray.
         */
        private fun skKey(dhPub: ByteArray, n: Int): String =
            dhPub.joinToString("") { "%02x".format(it) } + ":" + n
    }
}
