package pl.zalnemex.app

import java.util.Locale

/** Obsługiwane języki UI. */
enum class Lang(val code: String, val labelNative: String) {
    PL("pl", "Polski"),
    EN("en", "English");

    companion object {
        /** Język o danym kodzie; nieznany kod → PL. */
        fun from(code: String?): Lang = values().firstOrNull { it.code == code } ?: PL
        /** Docelowy język z locale urządzenia (en → EN, inne → PL). */
        fun detectDefault(): Lang =
            if (Locale.getDefault().language == EN.code) EN else PL
    }
}
