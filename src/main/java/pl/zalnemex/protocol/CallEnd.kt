package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Call teardown notification.
 *
 * Sent by either party when a call ends.
 *
 * @property callUuid call identifier, matching the offer.
 * @property reason free-form termination reason.
 */
@Serializable
@SerialName("call-end")
class CallEnd(val callUuid: ByteArray, val reason: String) : ZalnemexMessage
