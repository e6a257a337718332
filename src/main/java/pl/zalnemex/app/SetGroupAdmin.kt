package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Promote or demote [phone] as admin of a group. */
internal suspend fun AppCore.setGroupAdminWork(groupId: String, phone: String, admin: Boolean): Unit = withContext(Dispatchers.IO) {
    // Failures and a null group manager are ignored, with no alert to the user.
    runCatching { AppCore.groupManager?.setAdmin(groupId, phone, admin) }
}
