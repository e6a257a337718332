package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as "group-info": the full group content at revision [rev]; [by] is the sender's phone.
 */
@Serializable
@SerialName("group-info")
class GroupInfo(
    val groupId: String,
    val name: String,
    val members: List<String>,
    val rev: Int,
    val updatedAt: Long = 0,
    val admins: List<String> = emptyList(),
    val by: String = "",
) : ZalnemexMessage
