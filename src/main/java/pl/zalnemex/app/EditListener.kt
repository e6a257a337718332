package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** One Flow observes the edit/deletion signals (across all conversations). */
internal suspend fun editListener(client: ZalnemexClient): Unit = client.edits.collect(EditCollector)
