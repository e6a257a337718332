/*
 * Declares a sealed, serializable frame type with no members of its own.
 */
package pl.zalnemex.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed interface ZalnemexFrame
