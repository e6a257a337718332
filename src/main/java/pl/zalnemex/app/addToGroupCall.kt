package pl.zalnemex.app

import pl.zalnemex.client.ActiveGroupCall

/** Wezwanie uczestnika do połączenia grupowego. */
internal suspend fun AppCore.addToGroupCallWork(call: ActiveGroupCall, phone: String) {
    // Failures and a null manager are swallowed; the caller gets no signal.
    runCatching { groupCallManager?.addToCall(call, phone) }
    }
