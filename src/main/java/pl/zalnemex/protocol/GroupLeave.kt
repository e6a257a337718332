package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "group-leave" is the wire type discriminator, so renaming it breaks older peers.
 */
@Serializable
@SerialName("group-leave")
class GroupLeave(
    /** Id grupy, z której się wypisujemy. */
    val groupId: String,
) : ZalnemexMessage
