package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized as "group-join-rej": the join request for group [groupId] named [name] was refused. */
@Serializable
@SerialName("group-join-rej")
class GroupJoinRejected(val groupId: String, val name: String) : ZalnemexMessage
