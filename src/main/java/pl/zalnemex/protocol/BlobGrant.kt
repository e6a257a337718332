package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Provisioned blob slot. `error` is set on failure. */
@SerialName("blob-grant")
@Serializable
data class BlobGrant(val blobId: String, val token: String, val error: String? = null) : ZalnemexFrame
