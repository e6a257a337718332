package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized as "delete": the sender's message [targetId] is deleted for everyone. */
@Serializable
@SerialName("delete")
class DeleteForEveryone(val targetId: String) : ZalnemexMessage
