/*
 * Frame with no fields, serialized under the name get-opk-count.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get-opk-count")
class GetOpkCount : ZalnemexFrame
