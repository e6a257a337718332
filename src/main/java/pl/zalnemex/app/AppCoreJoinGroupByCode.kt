package pl.zalnemex.app

import pl.zalnemex.client.GroupInviteInfo

/** Asks the group manager to join the group described by an invite; failures are ignored. */
internal suspend fun AppCore.joinGroupByCodeWork(info: GroupInviteInfo) {
    // A null group manager skips the join silently, the same as a failed request.
    runCatching { groupManager?.requestJoin(info.inviter, info.groupId, info.name) }
}
