package pl.zalnemex.app

/** Sprawdza, które numery są zarejestrowane w systemie (z cache + pytanie serwera). */
internal suspend fun AppCore.checkRegisteredWork(numbers: List<String>) {
  // Numbers already cached, registered or not, are never asked again.
  val unknown = numbers.filterNot { AppCore.registeredCache.containsKey(it) }
  if (unknown.isEmpty()) return
  // On failure or a missing client, nothing is cached, so those numbers are retried next call.
  val found = runCatching { AppCore.client?.whichRegistered(unknown) }.getOrNull() ?: return
  for (n in unknown) AppCore.registeredCache[n] = n in found
  AppCore.registeredNumbers.value = AppCore.registeredCache.filterValues { it }.keys.toSet()
}
