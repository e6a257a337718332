package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized as "group-join-req": asks the inviter to be let into group [groupId] named [name]. */
@Serializable
@SerialName("group-join-req")
class GroupJoinRequest(val groupId: String, val name: String) : ZalnemexMessage
