package pl.zalnemex.app

/** Wyłącza blokadę rejestracji, wysyłając puste wartości. */
internal suspend fun AppCore.disableRegLockCoroutine() {
  val result = runCatching { (AppCore.client ?: error("offline")).setRegLock(ByteArray(0), ByteArray(0)) }
  // A null client fails like an offline one, so the flag is cleared only once the server has dropped the lock.
  if (result.isSuccess) {
    AppCore.regLockEnabled.value = false
    // Prefs are skipped when no app context exists.
    if (AppCore.appContext != null) AppCore.prefs().edit().putBoolean("regLock", false).apply()
  }
  if (result.isFailure) AppCore.alert.value = AppCore.str().regLockDisableFailed
}
