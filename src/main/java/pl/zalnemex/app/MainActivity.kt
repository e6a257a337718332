/*
 * Runs the whole Compose UI inside one activity. onCreate initialises AppCore, asks for
 * permissions on a fresh start, and starts collectors that mirror the screen-security flag, answer
 * unlock requests and register for push once the account exists. The UI shows the registration
 * gate until the config says registered, then the lock gate while locked, and otherwise the screen
 * held in nav. Notification intents, ringing calls and screen callbacks all just assign nav, which
 * triggers a recomposition. onStart and onStop report foreground state to AppCore.
 */
package pl.zalnemex.app

import android.Manifest
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.UnifiedPush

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

/** The app's only activity: the gates, then the screens of [Nav]. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so every assignment recomposes the screen; it is not saved across recreation
     * and starts again at Home, where openFrom can re-apply the launch intent.
     */
    private var nav by mutableStateOf<Nav>(Nav.Home)

    /**
     * Only the READ_CONTACTS result is forwarded; if that key is absent from the result map,
     * nothing happens.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        r[Manifest.permission.READ_CONTACTS]?.let { AppCore.onContactsPermissionResult(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any AppCore flow below is collected.
        AppCore.init(applicationContext)
        // savedInstanceState is null only on a fresh creation, so rotation does not prompt again;
        // listOfNotNull drops POST_NOTIFICATIONS below API 33.
        if (savedInstanceState == null) permissions.launch(
            listOfNotNull(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null).toTypedArray()
        )
        lifecycleScope.launch {
            AppCore.screenSecure.collect {
                // FLAG_SECURE blocks screenshots and hides the window content in the recents list
                // while the setting is on.
                if (it) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        // Each emission shows a new biometric prompt.
        lifecycleScope.launch { AppCore.unlockRequests.collect { unlockPrompt() } }
        // Once the account is registered, asks the device's push distributor for an endpoint (ZalnemexPushService gets it).
        lifecycleScope.launch {
            // Suspends until the first config with registered true, so push registration happens
            // at most once per activity instance.
            AppCore.config.first { it?.registered == true }
            UnifiedPush.tryUseCurrentOrDefaultDistributor(this@MainActivity) { if (it) UnifiedPush.register(this@MainActivity) }
        }
        // Covers the launch intent; onNewIntent covers intents that arrive while the activity
        // already exists.
        openFrom(intent)
        setContent {
            MaterialTheme(colorScheme = ZalnemexColors, shapes = ZalnemexShapes) {
                Surface(Modifier.fillMaxSize()) {
                    val config by AppCore.config.collectAsState()
                    val locked by AppCore.locked.collectAsState()
                    val alert by AppCore.alert.collectAsState()
                    when {
                        // Registration is checked before the lock, so an unregistered install
                        // never shows the unlock gate.
                        config?.registered != true -> RegistrationGate()
                        locked -> UnlockGate()
                        else -> {
                            val incoming by AppCore.incomingCall.collectAsState()
                            val incomingGroup by AppCore.incomingGroupCall.collectAsState()
                            // A ringing call opens its conversation, whose screen answers or declines it.
                            LaunchedEffect(incoming) { incoming?.let { nav = Nav.Chat(it.from) } }
                            LaunchedEffect(incomingGroup) { incomingGroup?.let { nav = Nav.GroupChat(it.groupId) } }
                            val home = { nav = Nav.Home }
                            // Enabled only away from Home, so pressing back on Home falls through
                            // to the system default.
                            BackHandler(nav != Nav.Home, home)
                            when (val n = nav) {
                                Nav.Home -> HomeScreen(
                                    onOpenChat = { nav = Nav.Chat(it) }, onOpenGroup = { nav = Nav.GroupChat(it) },
                                    onNewGroup = { nav = Nav.NewGroup }, onAbout = { nav = Nav.About },
                                )
                                is Nav.Chat -> ChatScreen(n.peer, home) { nav = Nav.Verify(it) }
                                is Nav.Verify -> VerifyScreen(n.peer, home)
                                is Nav.GroupChat -> GroupChatScreen(n.groupId, home) { nav = Nav.GroupSettings(it) }
                                is Nav.GroupSettings -> GroupSettingsScreen(n.groupId, home)
                                // A newly created group opens straight into its chat instead of
                                // returning to Home.
                                Nav.NewGroup -> NewGroupScreen(home) { nav = Nav.GroupChat(it) }
                                Nav.About -> AboutScreen(home)
                            }
                        }
                    }
                    // Drawn outside the when, so an alert appears over whichever gate or screen is
                    // showing; both dismissal paths call AppCore.dismissAlert.
                    alert?.let {
                        AlertDialog(
                            onDismissRequest = AppCore::dismissAlert,
                            confirmButton = { TextButton(onClick = AppCore::dismissAlert) { Text(AppCore.str().ok) } },
                            text = { Text(it) },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this one.
        setIntent(intent)
        openFrom(intent)
    }

    /** A message notification's intent opens its conversation. */
    private fun openFrom(intent: Intent?) {
        // Intents without a conversation extra leave nav unchanged.
        val conv = intent?.getStringExtra(Notifications.EXTRA_CONV) ?: return
        nav = if (intent.getBooleanExtra(Notifications.EXTRA_GROUP, false)) Nav.GroupChat(conv) else Nav.Chat(conv)
    }

    override fun onStart() {
        super.onStart()
        AppCore.appInForeground = true
        // Each return to the foreground lets AppCore decide whether the lock should apply again.
        AppCore.relockIfExpired()
    }

    override fun onStop() {
        super.onStop()
        AppCore.appInForeground = false
        // Paired with onStart so AppCore knows when the UI leaves the screen.
        AppCore.onBackground()
    }

    /** Device biometrics or credential (API 28+); success lifts the lock gate. */
    private fun unlockPrompt() {
        // Below API 28 no prompt is shown, so the lock gate stays up.
        if (Build.VERSION.SDK_INT < 28) return
        val s = AppCore.str()
        val b = BiometricPrompt.Builder(this).setTitle(s.biometricTitle).setSubtitle(s.biometricSubtitle)
        // On API 29+ the device credential is offered as a fallback and no negative button is set;
        // on API 28 BiometricPrompt requires a negative button, here one that does nothing.
        if (Build.VERSION.SDK_INT >= 29) b.setDeviceCredentialAllowed(true)
        else b.setNegativeButton(s.cancel, mainExecutor) { _, _ -> }
        b.build().authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            // Only success is handled; an error or cancellation leaves the app locked until
            // another unlock request arrives.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = AppCore.unlock()
        })
    }
}
