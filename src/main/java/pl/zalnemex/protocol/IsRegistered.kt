package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tagged "is-registered" when serialized polymorphically as a ZalnemexFrame.
 */
@Serializable
@SerialName("is-registered")
data class IsRegistered(val phones: List<String>) : ZalnemexFrame
