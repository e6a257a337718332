package pl.zalnemex.app

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveCall
import pl.zalnemex.client.ActiveGroupCall
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.ZalnemexClient

/**
 * Stan współdzielony aplikacji — pojedyncze źródło prawdy poza widokiem.
 */
object AppCore {

    /**
     * Only AppCore can replace the client, but callers may read it.
     */
    internal var client: ZalnemexClient? = null
        private set

    internal var groupManager: GroupManager? = null

    internal val scope: CoroutineScope

    private val config: MutableStateFlow<AppConfig?>

    private val contacts: MutableStateFlow<List<String>>

    private val messages: MutableStateFlow<Map<String, List<ChatMsg>>>

    private val activeCall: MutableStateFlow<ActiveCall?>

    private val groupMessages: MutableStateFlow<Map<String, List<ChatMsg>>>

    private val activeGroupCall: MutableStateFlow<ActiveGroupCall?>

    private val sendReadReceipts: MutableStateFlow<Boolean>

    private val chatFontScale: MutableStateFlow<Float>

    // mapa ostatniego wejścia do konwersacji używana
    // do określania czy nowa wiadomość jest nieprzeczytana
    private val lastOpened: MutableStateFlow<Map<String, Long>>

    // udostępnianie obecności
    private val sharePresence: MutableStateFlow<Boolean>

    private val lang: MutableStateFlow<Lang>

    /** Kontekst aplikacji: source for SharedPreferences (settings). */
    internal lateinit var appContext: Context

    // ---- Lock/unlock and settings ---- //

    private val screenSecure: MutableStateFlow<Boolean>

    private val appLockEnabled: MutableStateFlow<Boolean>

    private val lockGraceMinutes: MutableStateFlow<Int>

    private val saveCallHistory: MutableStateFlow<Boolean>

    /** true = ekran blokady jest wyrenderowany. */
    private val locked: MutableStateFlow<Boolean>

    private val unlockRequests: MutableSharedFlow<Unit>

    /** Wysyła wiadomość w rozmowie 1:1 — lokalnie natychmiast, potem do adresata. */
    fun send(peer: String, text: String, replyToId: String? = null) {
        // One id is shared by the local copy and the delivered message. Later reactions, edits and
        // deletes find the message by this id on both sides.
        val id = UUID.randomUUID().toString()
        // The TTL is read once, so the local copy and the delivered message carry the same value.
        val ttl = conversationTtl(peer)
        appendMessage(
            peer, ChatMsg(
                true, text, System.currentTimeMillis(),
                id, true, replyTo = replyToId, ttl = ttl
            )
        )
        scope.launch { deliverMessage(peer, text, id, replyToId, ttl = ttl) }
    }

    /** Reakcja emoji na wiadomość w rozmowie 1:1 — lokalnie natychmiast, potem do adresata. */
    fun sendReaction(peer: String, targetId: String, emoji: String) {
        val myPhone = config.value?.phone ?: return
        // Read before the update: tapping the emoji you already placed removes it. The same flag
        // picks both the local change and the add/remove sent to the peer, so the two stay
        // consistent.
        val remove = messages.value[peer]
            ?.find { it.id == targetId }?.reactions?.get(myPhone) == emoji
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        val r = m.reactions
                        // Reactions are keyed by our own phone number, so we hold at most one
                        // reaction per message. A different emoji replaces the old one.
                        m.copy(reactions = if (remove) r - myPhone else r + (myPhone to emoji))
                    }
                })
            } ?: map
        }
        persistMessages()
        scope.launch { deliverReaction(peer, targetId, emoji, !remove) }
    }

    /** Edycja własnej wiadomości — lokalnie natychmiast, potem do adresata. */
    fun editMessage(peer: String, targetId: String, newText: String) {
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        m.copy(text = newText, edited = true)
                    }
                })
            } ?: map
        }
        persistMessages()
        scope.launch { deliverEdit(peer, targetId, newText) }
    }

    /** Usunięcie (cofnięcie) własnej wiadomości — lokalnie natychmiast, potem do adresata. */
    fun deleteMessage(peer: String, targetId: String) {
        messages.update { map ->
            map[peer]?.let { list ->
                map + (peer to list.map { m ->
                    if (m.id != targetId) {
                        m
                    } else {
                        // The placeholder text follows the UI language at the time of deletion.
                        // Reactions and call data are dropped.
                        m.copy(text = str().messageDeleted, reactions = emptyMap(), deleted = true, call = null)
                    }
                })
            } ?: map
        }
        persistMessages()
        scope.launch { deliverDelete(peer, targetId) }
    }

    /** Ukrycie wiadomości tylko lokalnie (u siebie → „Usuń u mnie”) — bez usuwania u adresata. */
    fun deleteMessageLocal(convId: String, id: String, isGroup: Boolean) {
        val flow = mapFor(isGroup)
        // Removes the message only from local state. A conversation missing from the map leaves
        // the map unchanged.
        flow.update { map -> map[convId]?.let { map + (convId to it.filter { m -> m.id != id }) } ?: map }
        persistFor(isGroup)
    }

    /** Przełącza gwiazdkę (ważne) na wiadomości lokalnie (1:1 lub grupie). */
    fun toggleStar(convId: String, id: String, isGroup: Boolean) {
        val flow = mapFor(isGroup)
        flow.update { map ->
            map[convId]?.let { list ->
                map + (convId to list.map { m -> if (m.id == id) m.copy(starred = !m.starred) else m })
            } ?: map
        }
        persistFor(isGroup)
    }

    /** Czas, w którym ostatnio wysłaliśmy sygnał „piszę” (throttling). */
    @Volatile
    private var lastTypingSentAt = 0L

    /**
     * Wysyła sygnał „piszę” do rozmówcy. Sygnał „piszę” wysyłamy co najwyżej
     * co 3 s; sygnał zakończenia pisania zeruje ten licznik.
     */
    fun sendTyping(peer: String, typing: Boolean) {
        if (typing) {
            val now = System.currentTimeMillis()
            // Calls within 3000 ms of the last sent signal are dropped. For example, signals at 0,
            // 1500 and 3200 ms send only at 0 and 3200.
            if (now - lastTypingSentAt < 3_000) {
                return
            }
            lastTypingSentAt = now
        } else {
            // A stop signal is always sent, and it clears the timer so the next start signal goes
            // out at once.
            lastTypingSentAt = 0L
        }
        scope.launch { deliverTyping(peer, typing) }
    }

    fun setSendReadReceipts(on: Boolean) {
        sendReadReceipts.value = on
        // Before appContext is set, the setting changes only in memory and is lost on restart.
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("sendReadReceipts", on).apply()
        }
    }

    /**
     * Włącza/wyłącza udostępnianie własnej obecności kontaktom.
     */
    fun setSharePresence(on: Boolean) {
        sharePresence.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("sharePresence", on).apply()
        }
        scope.launch { deliverSharePresence(on) }
    }

    /**
     * Synchronizuje obecność ze świeżo zestawionym połączeniem: wysyła zapamiętaną
     * zgodę, przy włączonym udostępnianiu subskrybuje kontakty i jeśli trwa rozmowa —
     * przywraca status aktywności. Błędy są pomijane.
     */
    internal suspend fun publishPresenceOnConnect() {
        val c = client ?: return
        // The first failure skips the remaining steps, and the error is swallowed.
        runCatching {
            c.setPresenceShare(sharePresence.value)
            if (sharePresence.value) {
                c.subscribePresence(contacts.value)
            }
            // An ongoing 1:1 or group call restores the busy state after a reconnect.
            if (activeCall.value != null || activeGroupCall.value != null) {
                c.setPresenceState(true)
            }
        }
    }

    /** Włącza/wyłącza ochronę ekranu. */
    fun setScreenSecure(on: Boolean) {
        screenSecure.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("screenSecure", on).apply()
        }
    }

    fun setAppLock(on: Boolean) {
        appLockEnabled.value =on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("appLock", on).apply()
        }
        if (!on) {
            // Turning the lock off also dismisses a lock screen that is currently shown.
            locked.value = false
        }
    }

    /** Grace w minutach; 0 = blokada od razu po powrocie. */
    fun setLockGraceMinutes(minutes: Int) {
        lockGraceMinutes.value = minutes
        if (::appContext.isInitialized) {
            prefs().edit().putInt("lockGraceMinutes", minutes).apply()
        }
    }

    fun setSaveCallHistory(on: Boolean) {
        saveCallHistory.value = on
        if (::appContext.isInitialized) {
            prefs().edit().putBoolean("saveCallHistory", on).apply()
        }
    }

    fun clearAllHistory() {
        // Both maps are emptied and saved locally before the remote clear request goes out.
        messages.value = emptyMap()
        groupMessages.value = emptyMap()
        persistMessages()
        persistGroupMessages()
        scope.launch { deliverClearHistory() }
    }

    fun unlock() {
        locked.value = false
    }

    /** Chwila przejścia aplikacji do tła; 0 = brak zapisu. */
    @Volatile
    private var backgroundedAt = 0L

    /**
     * Zapamiętuje chwilę przejścia aplikacji do tła. O blokadzie decyduje potem
     * [relockIfExpired].
     */
    fun onBackground() {
        backgroundedAt = System.currentTimeMillis()
    }

    /**
     * Jednorazowo pomija najbliższe sprawdzenie blokady w [relockIfExpired].
     */
    @Volatile
    private var suppressNextRelock = false

    fun suppressLockOnce() {
        suppressNextRelock = true
    }

    /**
     * Blokuje aplikację, jeśli blokada jest włączona, a czas spędzony w tle
     * osiągnął okres karencji.
     */
    fun relockIfExpired() {
        // The skipped check also clears backgroundedAt. Otherwise the same background time would
        // trigger a lock on the next call.
        if (suppressNextRelock) {
            suppressNextRelock = false
            backgroundedAt = 0L
            return
        }
        // Minutes become milliseconds, e.g. 5 -> 300000 ms. Negative values count as 0, and 0
        // locks on any return once a background time is recorded.
        val gracePeriod = lockGraceMinutes.value.coerceAtLeast(0) * 60_000L
        // backgroundedAt == 0 means no background time was recorded, so the app never locks. This
        // covers a return after a suppressed check.
        if (appLockEnabled.value && backgroundedAt > 0L && System.currentTimeMillis() - backgroundedAt >= gracePeriod) {
            locked.value = true
        }
    }

    fun requestUnlock() {
        // tryEmit never suspends. The request is handed to the flow without waiting for a
        // collector.
        unlockRequests.tryEmit(Unit)
    }


    fun markConversationOpened(convId: String) {
        val now = System.currentTimeMillis()
        lastOpened.update { it + (convId to now) }
        if (::appContext.isInitialized) {
            // The last-opened time is saved per conversation under the key "opened_<convId>".
            prefs().edit().putLong("opened_$convId", now).apply()
            Notifications.cancelMessage(appContext, convId)
        }
    }

    /** Bieżące strings języka UI — użyj w kompozycjach, by inicjowały się z Lang. */
    fun str(): Strings = stringsFor(lang.value)

    fun setLang(l: Lang) {
        lang.value = l
        if (::appContext.isInitialized) {
            prefs().edit().putString("lang", l.code).apply()
        }
    }

    /** Skala rozmiaru czcionki w rozmowie (przyciski +/-). */
    fun setChatFontScale(scale: Float) {
        // The value is clamped to 0.8–2.2 before storing, e.g. 3.0 is saved as 2.2.
        val coerced = scale.coerceIn(0.8f, 2.2f)
        chatFontScale.value = coerced
        if (::appContext.isInitialized) {
            prefs().edit().putFloat("chatFontScale", coerced).apply()
        }
    }

    /**
     * Nieprzeczytane = ostatnia wiadomość przychodząca nowsza niż ostatnie wejście we wątek.
     */

    fun hasUnread(convId: String, lastMsg: ChatMsg?): Boolean {
        // A conversation never opened counts as opened at 0, so any incoming message in it is
        // unread. A message at or before the last open counts as read.
        if (lastMsg == null || lastMsg.fromMe || lastMsg.at <= (lastOpened.value[convId] ?: 0L)) {
            return false
        }
        // Połączenie liczy się jako nieprzeczytane tylko wtedy, gdy było nieodebrane.
        val call = lastMsg.call
        // A call is unread only when it was missed; other incoming messages are always unread.
        return call == null || call.missed
    }

    /**
     * Zgłasza adresatowi (zbiorczo) przeczytanie nieprzeczytanych wiadomości
     * przychodzących. Nic nie robi, gdy potwierdzenia przeczytania są wyłączone.
     */
    fun markChatRead(peer: String) {
        if (!sendReadReceipts.value) return
        // Only incoming, not yet read messages with a non-empty id are reported. Repeated calls
        // send nothing new once all are read.
        val ids = messages.value[peer].orEmpty().filter { !it.fromMe && it.id.isNotEmpty() && !it.read }.map { it.id }
        if (ids.isEmpty()) return
        // The client is copied to a local, so the coroutine uses the same instance that was
        // checked. With no connection, nothing is sent and nothing is marked.
        val c = client
        if (c == null) {
            Log.i("zalnemex-rcpt", "markChatRead $peer: offline, ponowi\u0119 po reconnect")
            return
        }
        scope.launch { deliverReadReceipts(peer, ids, c) }
    }

    // ---- Grupy ----
    suspend fun createGroup(name: String, members: List<String>) {
        val gm = groupManager ?: return
        gm.create(name, members)
    }

    /** @see send — dla grupy odbiorcami są jej członkowie. */
    fun sendGroup(groupId: String, text: String, replyToId: String? = null) {
        val msgId = UUID.randomUUID().toString()
        val groupTtl = conversationTtl(groupId)
        appendGroupMessage(
            groupId,
            ChatMsg(true, str().youPrefix + text, System.currentTimeMillis(), msgId, true, replyTo = replyToId, ttl = groupTtl)
        )
        scope.launch { deliverGroupMessage(groupId, text, msgId, replyToId, ttl = groupTtl) }
    }

    /** Opuszcza grupę. */
    suspend fun leaveGroup(groupId: String) {
        val gm = groupManager ?: return
        gm.leave(groupId)
    }

    /** Wysyła nową nazwę grupy jej członkom. */
    fun renameGroup(groupId: String, name: String) {
        scope.launch { deliverGroupRename(groupId, name) }
    }
}
