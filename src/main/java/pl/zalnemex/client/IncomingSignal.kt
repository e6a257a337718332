package pl.zalnemex.client

import pl.zalnemex.protocol.ZalnemexMessage

/** A signaling message from [from]. [keyChanged] as for text. */
class IncomingSignal(val from: String, val message: ZalnemexMessage, val keyChanged: Boolean)
