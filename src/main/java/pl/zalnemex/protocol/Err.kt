package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized as "err": the server refuses the handshake with [code] and [message]. */
@Serializable
@SerialName("err")
class Err(val code: String, val message: String) : ZalnemexFrame
