/*
 * Serializable class holding one phone string; with no SerialName, its serial name is the fully
 * qualified class name.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val phone: String)
