package pl.zalnemex.app

import pl.zalnemex.client.ActiveGroupCall

/** Wezwanie uczestnika do połączenia grupowego. */
internal suspend fun AppCore.addToGroupCallWork(call: ActiveGroupCall, phone: String) {
    // A null manager is a no-op; a failed invite is shown, so the user can try again.
    runCatching { groupCallManager?.addToCall(call, phone) }
        .onFailure { alert.value = str().addToCallFailed(contactName(phone) ?: phone) }
    }
