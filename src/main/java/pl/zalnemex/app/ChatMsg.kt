package pl.zalnemex.app

import kotlinx.serialization.Serializable

/**
 * Pojedyncza wiadomość czatu wraz ze stanem dostarczenia, reakcjami i opcjonalnym załącznikiem.
 */

@Serializable
data class ChatMsg(
    val fromMe: Boolean,
    val text: String,
    val at: Long,
    val id: String = "",            // id wiadomości
    val pending: Boolean = false,   // wysłane, bez potwierdzenia
    val failed: Boolean = false,    // nie dostarczono wcale
    val delivered: Boolean = false, // ✔✔ — odebrane przez peera
    val read: Boolean = false,      // 🔵 — przeczytane przez peera
    val replyToId: String? = null,
    val reactions: Map<String, String> = emptyMap(), // klucz → emoji
    val ttlSeconds: Int = 0,        // >0 = czas życia wiadomości w sekundach
    val edited: Boolean = false,    // wiadomość edytowana
    val deleted: Boolean = false,   // wiadomość usunięta
    val attachment: AttachInfo? = null, // załącznik
    val starred: Boolean = false,
    val call: CallEvent? = null    // zdarzenie połączenia na osi czasu; null = zwykła wiadomość
)
