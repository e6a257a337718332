/*
 * Renames a group via groupManager; failures and a null manager are ignored.
 */
package pl.zalnemex.app

internal suspend fun AppCore.deliverGroupRename(groupId: String, name: String) {
    runCatching { AppCore.groupManager?.rename(groupId, name) }
}
