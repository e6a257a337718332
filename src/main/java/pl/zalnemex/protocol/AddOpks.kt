/*
 * Declares the serializable "add-opks" frame, which carries a list of OpkUpload entries.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("add-opks")
class AddOpks(val opks: List<OpkUpload>) : ZalnemexFrame
