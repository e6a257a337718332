/*
 * Adds members to a group; a missing manager or any failure is ignored.
 */
package pl.zalnemex.app

/** Dodanie członków grupy. */
internal suspend fun AppCore.addGroupMembersWork(groupId: String, phones: List<String>) {
    runCatching { groupManager?.addMembers(groupId, phones) }
}
