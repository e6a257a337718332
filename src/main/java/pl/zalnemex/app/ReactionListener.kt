package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** One Flow observes all the reactions in the session (across all conversations). */
internal suspend fun reactionListener(client: ZalnemexClient): Unit = client.reactions.collect(ReactionCollector)
