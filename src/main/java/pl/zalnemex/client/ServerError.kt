package pl.zalnemex.client

/** An error [code] from the server, or one made by the client (e.g. "offline", "unknown"). */
class ServerError(val code: String, override val message: String) : Exception(message)
