package pl.zalnemex.app

/** Dodanie członków grupy. */
 suspend fun addGroupMembers(groupId: String, phones: List<String>) {
    // Any failure, including a null manager, is swallowed without feedback.
    runCatching { groupManager?.addMembers(groupId, phones) }
}
