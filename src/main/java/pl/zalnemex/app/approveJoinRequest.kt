package pl.zalnemex.app

import pl.zalnemex.client.IncomingJoinRequest

/** Zatwierdzenie prośby o dołączenie do grupy. */
internal suspend fun AppCore.approveJoinRequestWork(req: IncomingJoinRequest) {
    // Failures are swallowed; a null manager makes this a no-op.
    runCatching { groupManager?.approveJoin(req.groupId, req.from) }
}
