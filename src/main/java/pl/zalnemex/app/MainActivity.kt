package pl.zalnemex.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/* Ciemna paleta aplikacji; pozostałe kolory domyślne. */
private val ZalnemexColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF7C4DFF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF6D3BD1),
    onPrimaryContainer = Color(0xFFFFFFFF),
    secondary = Color(0xFF9C6BFF),
    background = Color(0xFF000000),
    onBackground = Color(0xFFECECEC),
    surface = Color(0xFF000000),
    onSurface = Color(0xFFECECEC),
    surfaceVariant = Color(0xFF2E2E33),
    onSurfaceVariant = Color(0xFFE6E6E6),
    outline = Color(0xFF9A9A9A),
)

/* Zaokrąglenie 12.dp dla małych kształtów; reszta domyślna. */
private val ZalnemexShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(12.dp),
)

/** Pozycje nawigacji aplikacji. */
private sealed interface Nav {
    // Only Home and the other objects carry no data. Each data class holds the id of the screen it
    // opens, which gives equality by value.
    data object Home : Nav
    /** Czat z kontaktem [peer]. */
    data class Chat(val peer: String) : Nav
    /** Ekran weryfikacji kontaktu [peer]. */
    data class Verify(val peer: String) : Nav
    /** Czat grupy [groupId]. */
    data class GroupChat(val groupId: String) : Nav
    /** Ekran ustawień grupy [groupId]. */
    data class GroupSettings(val groupId: String) : Nav
    /** Ekran tworzenia nowej grupy. */
    data object NewGroup : Nav
    /** Ekran "O Szepcie". */
    data object About : Nav
}
