/*
 * Serializable registration reply; mode and error each decode to null when their keys are absent.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(val mode: String? = null, val error: String? = null)
