package pl.zalnemex.client

/** A join request from a peer. */
class IncomingJoinRequest(val from: String, val groupId: String, val name: String)
