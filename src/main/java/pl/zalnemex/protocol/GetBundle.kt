/*
 * Frame carrying one phone number, serialized under the name get-bundle.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get-bundle")
data class GetBundle(val phone: String) : ZalnemexFrame
