package pl.zalnemex.client

/** A refusal of our join request for group [groupId]. */
class IncomingJoinRejected(val groupId: String, val name: String)
