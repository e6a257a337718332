package pl.zalnemex.client

/** A group invite: group id, name and who invited. */
class GroupInviteInfo(val groupId: String, val name: String, val inviter: String)
