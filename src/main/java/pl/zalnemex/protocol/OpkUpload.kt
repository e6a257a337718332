package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

/** A one-time prekey for upload. */
@Serializable
class OpkUpload(val id: Int, val pub: ByteArray)
