package pl.zalnemex.crypto

/** The recipient-side private-key lookups. Implemented by [LocalKeys]. */
interface PrekeyPrivateStore {
    /**
     * Each lookup returns null when no key with that id is held.
     */
    fun spk(id: Int): SignedPrekey?
    fun opk(id: Int): OneTimePrekey?
    fun kem(id: Int): KemPrekey?
    fun removeOpk(id: Int)
}
