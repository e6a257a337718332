package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** One Flow observes typing signals (across all conversations). */
internal suspend fun typingListener(client: ZalnemexClient): Unit = client.typing.collect(TypingCollector)
