/*
 * Removes a member via groupManager; null manager or failure is silently ignored.
 */
package pl.zalnemex.app

internal suspend fun AppCore.removeGroupMemberWork(groupId: String, phone: String) {
    runCatching { AppCore.groupManager?.removeMember(groupId, phone) }
}
