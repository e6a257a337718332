package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Zaproszenie do połączenia grupowego w grupie [groupId]. */
@Serializable
@SerialName("gcall-invite")
class GroupCallInvite(
    val callUuid: ByteArray,
    val groupId: String,
    val heartbeat: Boolean = false,
) : ZalnemexMessage
