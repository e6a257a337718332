package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request for a blob slot of the given `size`. */
@SerialName("blob-reserve")
@Serializable
data class BlobReserve(val size: Long) : ZalnemexFrame
