package pl.zalnemex.client

import pl.zalnemex.protocol.CallOffer

/** A received call offer: the caller and its [CallOffer]. */
class IncomingCall(val from: String, val offer: CallOffer)
