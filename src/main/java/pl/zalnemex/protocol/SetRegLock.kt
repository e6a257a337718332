/*
 * ZalnemexFrame serialized under the name "set-reglock", carrying salt and verifier bytes.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("set-reglock")
@Serializable
data class SetRegLock(val salt: ByteArray, val verifier: ByteArray) : ZalnemexFrame
