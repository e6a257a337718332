/*
 * Applies each incoming reaction to the message with the matching id in the sender's own
 * conversation, then saves the message store, even when nothing matched.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.zalnemex.client.IncomingReaction

/** Collector of incoming reactions: adds or removes the sender's reaction on the target message. */
internal object ReactionCollector : FlowCollector<IncomingReaction> {
    override suspend fun emit(value: IncomingReaction) {
        val reaction = value
        // update reruns this lambda if the map changes concurrently, so it must only compute the
        // new map.
        AppCore.messages.update { map ->
            val list = map[reaction.from] ?: return@update map
            map + (reaction.from to list.map { msg ->
                if (msg.id == reaction.targetId) {
                    msg.copy(
                        reactions = if (reaction.add) {
                            // Keyed by sender, so each peer holds at most one reaction; a second
                            // emoji replaces the first.
                            msg.reactions + (reaction.from to reaction.emoji)
                        } else {
                            // Removal ignores the emoji and drops whatever this sender had.
                            msg.reactions - reaction.from
                        },
                    )
                } else {
                    msg
                }
            })
        }
        AppCore.persistMessages()
    }
}
