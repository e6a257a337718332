package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "rcpt-dlv"; one receipt covers every id listed, all delivered at the same time.
 */
@Serializable @SerialName("rcpt-dlv")
class DeliveryReceipt(val ids: List<String>, val at: Long) : ZalnemexMessage
