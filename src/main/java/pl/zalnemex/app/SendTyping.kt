/*
 * Sends an ephemeral typing signal to a peer on the IO dispatcher.
 */
package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.zalnemex.protocol.Typing

/** Send a typing indicator to a peer. */
internal suspend fun AppCore.deliverTyping(peer: String, typing: Boolean): Unit = withContext(Dispatchers.IO) {
    // A null client or a failed send is silently ignored.
    runCatching { AppCore.client?.sendSignal(peer, Typing(typing = typing), ephemeral = true) }
}
