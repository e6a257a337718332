/*
 * Serializable ZalnemexMessage, tagged "rcpt-read", holding a list of ids with one Long.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("rcpt-read")
class ReadReceipt(val ids: List<String>, val at: Long) : ZalnemexMessage
