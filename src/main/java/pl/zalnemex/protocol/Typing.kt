/*
 * Serializable message, tagged "typing" when encoded polymorphically, carrying one typing flag.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("typing")
class Typing(val typing: Boolean) : ZalnemexMessage
