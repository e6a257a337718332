/*
 * Shared protocol constants: a version number and a WS authentication context string.
 */
package pl.zalnemex.protocol

const val PROTOCOL_VERSION = 1

const val WS_AUTH_CONTEXT: String = "zalnemex-ws-auth"
