package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is absent; [regLockSalt] is set when
 * [regLockRequired].
 */
@Serializable
class ConfirmResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val regLockRequired: Boolean = false,
    val regLockSalt: ByteArray? = null,
)
