package pl.zalnemex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn on registration lock with a [salt] + [verifier]. */
internal suspend fun AppCore.setRegLockCoroutine(salt: ByteArray, verifier: ByteArray): Unit = withContext(Dispatchers.IO) {
    val r = runCatching { (AppCore.client ?: error("offline")).setRegLock(salt, verifier) }
    // A null client fails like an offline one, so the flag and pref are set only once the server has the lock.
    if (r.isSuccess) { AppCore.regLockEnabled.value = true; AppCore.appContext?.let { AppCore.prefs().edit().putBoolean("regLock", true).apply() } }
    // Only failures raise an alert; the state stays unchanged.
    if (r.isFailure) AppCore.alert.value = AppCore.str().regLockSetFailed
}
