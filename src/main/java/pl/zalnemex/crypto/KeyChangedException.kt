package pl.zalnemex.crypto

/**
 * Signals that the identity key of [peer] has changed.
 */
class KeyChangedException(val peer: String) : Exception("identity key changed for $peer")
