/*
 * Defines a group chat text message that is serialized under the "group-txt" type tag.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input that omits replyToId or ttlSeconds still decodes, using null and 0.
 */
@Serializable
@SerialName("group-txt")
class GroupText(
    val groupId: String,
    val msgId: String,
    val text: String,
    val sentAt: Long,
    val replyToId: String? = null,
    val ttlSeconds: Int = 0,
) : ZalnemexMessage
