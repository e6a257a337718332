package pl.zalnemex.client

/** Adresat rozmowy jest niedostępny (offline). */
class CallUnavailableException(val peer: String) : Exception("$peer is offline")
