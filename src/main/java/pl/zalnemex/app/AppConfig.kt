/*
 * Serializable connection settings plus phone; secure and registered default to false when absent.
 */
package pl.zalnemex.app

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val host: String,
    val port: Int,
    val secure: Boolean = false,
    val phone: String,
    val registered: Boolean = false,
)
