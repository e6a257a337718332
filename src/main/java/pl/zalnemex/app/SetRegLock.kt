package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn on registration lock with a [salt] + [verifier]. */
internal suspend fun AppCore.setRegLockCoroutine(salt: ByteArray, verifier: ByteArray): Unit = withContext(Dispatchers.IO) {
    val r = runCatching { AppCore.client?.setRegLock(salt, verifier) }
    // A null client still counts as success here, so the flag and pref get set.
    if (r.isSuccess) { AppCore.regLockEnabled.value = true; AppCore.appContext?.let { AppCore.prefs().edit().putBoolean("regLock", true).apply() } }
    // Only failures raise an alert; the state stays unchanged.
    if (r.isFailure) AppCore.alert.value = AppCore.str().regLockSetFailed
}
