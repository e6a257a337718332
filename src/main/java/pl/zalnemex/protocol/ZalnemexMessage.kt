/*
 * Sealed serializable message root; Typing and TextMessage implement it, tagged by SerialName.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed interface ZalnemexMessage
