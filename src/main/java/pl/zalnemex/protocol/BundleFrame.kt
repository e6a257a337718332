package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Prekey bundle for a given phone; `bundle` may be null. */
@Serializable
@SerialName("bundle")
class BundleFrame(val phone: String, val bundle: PrekeyBundle?) : ZalnemexFrame
