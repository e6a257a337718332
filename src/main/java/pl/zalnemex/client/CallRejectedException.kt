package pl.zalnemex.client

/** Odbiorca odrzucił rozmowę; [reason] podaje powód. */
class CallRejectedException(val peer: String, val reason: String) : Exception("call rejected by $peer: $reason")
