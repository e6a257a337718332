/*
 * Resubscribes presence for each emitted contact list while sharing is enabled, ignoring failures.
 */
package pl.zalnemex.app

internal suspend fun syncContacts() {
    AppCore.contacts.collect { list ->
        if (!AppCore.sharePresence.value) return@collect
        runCatching { AppCore.client?.subscribePresence(list) }
    }
}
