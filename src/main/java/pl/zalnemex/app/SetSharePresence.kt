package pl.zalnemex.app

/** Toggles the "share my presence" privacy setting; off also clears what we were tracking. */
internal suspend fun AppCore.deliverSharePresence(on: Boolean) {
    // Any failure is swallowed, so a later step is skipped silently if an earlier call throws.
    runCatching {
        AppCore.client?.setPresenceShare(on)
        if (on) {
            AppCore.client?.subscribePresence(AppCore.contacts.value)
        } else {
            // Turning sharing off subscribes to no one and drops cached presence.
            AppCore.client?.subscribePresence(emptyList())
            AppCore.presence.value = emptyMap()
        }
    }
}
