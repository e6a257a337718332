package pl.zalnemex.app

/** Wyłącza blokadę rejestracji, wysyłając puste wartości. */
internal suspend fun AppCore.disableRegLockCoroutine() {
  val result = runCatching { AppCore.client?.setRegLock(ByteArray(0), ByteArray(0)) }
  // A null client still counts as success, so the flag is cleared.
  if (result.isSuccess) {
    AppCore.regLockEnabled.value = false
    // Prefs are skipped when no app context exists.
    if (AppCore.appContext != null) AppCore.prefs().edit().putBoolean("regLock", false).apply()
  }
  if (result.isFailure) AppCore.alert.value = AppCore.str().regLockDisableFailed
}
