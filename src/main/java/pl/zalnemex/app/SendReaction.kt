package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Add or remove an emoji reaction on message [targetId] of [peer]. */
internal suspend fun AppCore.deliverReaction(peer: String, targetId: String, emoji: String, add: Boolean): Unit = withContext(Dispatchers.IO) {
    // Errors are swallowed and a null client sends nothing, so a lost reaction is silent.
    runCatching { AppCore.client?.sendReaction(peer, targetId, emoji, add) }
}
