/*
 * ZalnemexFrame carrying a list of phone strings, serialized under the name "registered".
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("registered")
@Serializable
data class RegisteredResult(val phones: List<String>) : ZalnemexFrame
