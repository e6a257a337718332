package pl.zalnemex.app

import androidx.compose.runtime.State

// Contacts whose number is already registered come first.
internal fun Iterable<AppCore.PhoneContact>.sortedRegisteredFirst(
    registered: State<Set<String>>
): List<AppCore.PhoneContact> =
    sortedByDescending { registered.value.contains(it.number) }
