package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A count of one-time prekeys. */
@Serializable
@SerialName("opk-count")
data class OpkCount(val count: Int) : ZalnemexFrame
