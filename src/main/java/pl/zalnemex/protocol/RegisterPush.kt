package pl.zalnemex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Carries a push endpoint. */
@Serializable @SerialName("register-push")
data class RegisterPush(val endpoint: String) : ZalnemexFrame
