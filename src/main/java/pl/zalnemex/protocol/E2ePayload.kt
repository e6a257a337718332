package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

/** The encrypted body of an [Envelope]: an [InitPayload] or a [ChainPayload], told apart by serial name. */
@Serializable
sealed interface E2ePayload
