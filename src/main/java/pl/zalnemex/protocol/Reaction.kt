/*
 * Defines a serializable ZalnemexMessage encoded under the polymorphic type name "reaction".
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("reaction")
class Reaction(
    val targetId: String,
    val emoji: String,
    val add: Boolean,
) : ZalnemexMessage
