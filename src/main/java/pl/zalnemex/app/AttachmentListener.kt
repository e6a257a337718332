package pl.zalnemex.app

import pl.zalnemex.client.ZalnemexClient

/** One Flow observes all the attachments in the session (across all conversations). */
internal suspend fun attachmentListener(client: ZalnemexClient): Unit = client.attachments.collect(AttachmentCollector(client))
