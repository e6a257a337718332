package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized as "edit": the new [text] of the sender's message [targetId]. */
@Serializable
@SerialName("edit")
class EditMessage(val targetId: String, val text: String, val editedAt: Long) : ZalnemexMessage
