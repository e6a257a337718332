package pl.zalnemex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.ContactsContract
import android.util.Base64
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import pl.zalnemex.client.CallManager
import pl.zalnemex.client.GroupCallManager
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.Fingerprint
import pl.zalnemex.protocol.FingerprintCardWire
import pl.zalnemex.protocol.ScanVerdict

/**
 * Kanał komunikacji UI -> stan/komendy; spina sieć i trwałość.
 */
object AppCore {
    internal val cbor: Cbor = Cbor.Default
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val config = MutableStateFlow<AppConfig?>(null)
    internal var client: ZalnemexClient? = null
        private set
    private lateinit var verifiedFile: File
    private val verifiedContacts = MutableStateFlow<Set<String>>(emptySet())
    private val alert = MutableStateFlow<String?>(null)
    private lateinit var outboxFile: File
    private val outbox = mutableListOf<OutboxEntry>()
    private val outboxMutex = Mutex()

    internal lateinit var appContext: Context
    private lateinit var pushFile: File
    @Volatile
    internal var pushEndpoint: String? = null
    internal var callManager: CallManager? = null
    val registeredNumbers = MutableStateFlow<Set<String>>(emptySet())
    internal val registeredCache = ConcurrentHashMap<String, Boolean>()
    internal val wakeFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    internal var groupCallManager: GroupCallManager? = null

    /**
     * Cache nazw z książki adresowej (numer -> nazwa); pusty string oznacza,
     * że numer sprawdzono i nie ma go w kontaktach.
     */
    private val contactNameCache = ConcurrentHashMap<String, String>()

    /** Inkrementowane po przyznaniu READ_CONTACTS — UI odświeża nazwy. */
    private val contactNamesRefresh = MutableStateFlow(0)

    /** Wynik skanu: peer i werdykt. */
    class ScanOutcome(val peer: String, val verdict: ScanVerdict)

    /** Nazwa z książki adresowej dla numeru (PhoneLookup); null gdy brak uprawnienia lub wpisu. */
    fun contactName(phone: String): String? {
        // An empty cached string means the number was already looked up and has no entry, so it
        // returns null without querying the resolver again.
        contactNameCache[phone]?.let { return it.ifEmpty { null } }
        if (!::appContext.isInitialized) return null
        val ctx = appContext
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)
        )
        // Query failures become null and are cached as "no entry"; only a granted READ_CONTACTS
        // clears the cache via onContactsPermissionResult.
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // Także brak wyniku trafia do cache (pusty string = sprawdzono, brak wpisu).
        contactNameCache[phone] = name ?: ""
        return name
    }

    /** Przeszukuje książkę adresową po nazwie lub numerze;
     * puste przy braku uprawnienia / wzorca. */
    fun searchPhoneBook(query: String): List<PhoneContact> {
        if (!::appContext.isInitialized) return emptyList()
        val ctx = appContext
        if (query.isBlank()) return emptyList()
        if (ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val uri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(query)
        )
        val out = mutableMapOf<String, PhoneContact>()
        runCatching {
            ctx.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null, null, null,
            )?.use { c ->
                val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                // The size check runs before each advance, so at most 20 distinct normalised
                // numbers are collected and the cursor stops reading after that.
                while (c.moveToNext() && out.size < 20) {
                    val name = c.getString(nameIdx) ?: continue
                    val raw = c.getString(numIdx) ?: continue
                    val phone = normalizePhone(raw)
                    // Numbers shorter than 8 characters after normalisation are skipped;
                    // putIfAbsent keeps the first name seen when several rows share one number.
                    if (phone.length >= 8) out.putIfAbsent(phone, PhoneContact(name, phone))
                }
            }
        }
        return out.values.toList()
    }

    /** Wynik prośby o uprawnienie kontaktów; po przyznaniu zeruje cache nazw. */
    fun onContactsPermissionResult(granted: Boolean) {
        if (granted) {
            contactNameCache.clear()
            // The counter only ever grows, so each grant produces a new value that collectors see
            // even if granted twice.
            contactNamesRefresh.value = contactNamesRefresh.value + 1
        }
    }

    /** Sprawdza na serwerze, które numery są zarejestrowane — tylko
     * niesprawdzone. Wynik wpada do [registeredNumbers]. */
    fun checkRegistered(phones: List<String>) {
        // Numbers already in registeredCache, whether true or false, are not sent again;
        // duplicates and blanks are dropped before the request.
        val fresh = phones.filter { it.isNotBlank() && it !in registeredCache }.distinct()
        if (fresh.isEmpty()) return
        scope.launch {
            // With no client or a null result nothing is cached, so these numbers are retried on
            // the next call.
            val result = client?.lookupRegistered(fresh) ?: return@launch
            // Every queried number is cached, including unregistered ones as false, so negative
            // answers are not asked for twice.
            registeredCache.putAll(fresh.associateWith { it in result })
            // The set is only ever extended here; a number never leaves registeredNumbers once
            // reported registered.
            registeredNumbers.value = registeredNumbers.value + result
        }
    }

    /** Sprawdza dostępność aktualizacji w tle. */
    fun checkForUpdates() {
        if (::appContext.isInitialized) Updater.check(appContext, scope)
    }

    /** Ręczne sprawdzenie aktualizacji. */
    fun checkForUpdatesManual() {
        if (::appContext.isInitialized) Updater.checkManual(appContext, scope)
    }

    /** Pobiera dostępną aktualizację. */
    fun downloadUpdate() {
        if (::appContext.isInitialized) Updater.download(appContext, scope)
    }

    /** Odrzuca propozycję aktualizacji. */
    fun dismissUpdate() {
        if (::appContext.isInitialized) Updater.dismiss(appContext)
    }

    /** Czy Zalnemex jest wyłączony z optymalizacji baterii. */
    fun isBatteryUnrestricted(): Boolean {
        if (!::appContext.isInitialized) return true
        val ctx = appContext
        // A null PowerManager or an uninitialised context reports "unrestricted", so callers never
        // prompt for an exemption they cannot check.
        val pm = ctx.getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(appContext.packageName)
    }

    /** Zapisuje endpoint push i przekazuje go dalej; pusty endpoint
     * oznacza wyrejestrowanie (plik endpointu jest usuwany). */
    fun onPushEndpoint(endpoint: String) {
        if (!::pushFile.isInitialized) return
        // A blank endpoint is stored as null and deletes the file, but the blank string is still
        // passed to registerPush to unregister on the server.
        pushEndpoint = endpoint.ifBlank { null }
        runCatching {
            if (endpoint.isBlank()) pushFile.delete()
            else atomicWrite(pushFile, endpoint.toByteArray())
        }
        scope.launch {
            client?.registerPush(endpoint)
        }
    }

    /** Budzenie przez push: przy zarejestrowanym koncie uruchamia serwis i klienta. */
    fun onPushWake(context: Context) {
        // init runs first because a push wake can arrive before anything else set up appContext
        // and config.
        init(context)
        if (config.value?.registered == true) {
            runCatching { ZalnemexService.start(appContext) }
            startClient()
            // tryEmit with a one-slot buffer never suspends; if a wake is already pending the
            // extra one is dropped.
            wakeFlow.tryEmit(Unit)
        }
    }

    /** Sieć się zmieniła — wymusza ponowne otwarcie połączenia klienta
     * i powiadamia menedżery rozmów. */
    fun onNetworkChanged() {
        // forceReopen is launched, so this returns immediately; call managers are notified
        // synchronously.
        client?.let { c -> scope.launch { c.forceReopen() } }
        callManager?.onNetworkChanged()
        groupCallManager?.onNetworkChanged()
    }

    /** Systemowy ekran wyłączenia optymalizacji baterii dla Szepta. */
    fun requestBatteryExemption(context: Context) {
        val pkg = context.packageName
        val direct = Intent(
            android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$pkg"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the direct per-package request cannot be started, the general exemption list is
        // opened; a failure there is ignored too.
        if (runCatching { context.startActivity(direct) }.isFailure) {
            // Fallback: ogólna lista wyłączeń, gdy intent bezpośredni niedostępny.
            runCatching {
                context.startActivity(
                    Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /** Numer bezpieczeństwa dla rozmowy z peerem. */
    fun safetyNumber(peer: String): String? {
        val c = client ?: return null
        val theirs = c.peerIdentityKey(peer) ?: return null
        // Assumes config is loaded whenever a client exists; a null config throws here.
        return Fingerprint.safetyNumber(config.value!!.phone, c.myIdentityKey, peer, theirs)
    }

    fun myQrPayload(): String? =
        client?.let { Base64.encodeToString(FingerprintCardWire.encode(it.myCard()), Base64.NO_WRAP) }

    /** Skan QR drugiej osoby → werdykt. MATCH oznacza kontakt jako
     * zweryfikowany, MISMATCH zgłasza alert. */
    fun onScanned(base64: String): ScanOutcome? {
        val c = client ?: return null
        // Bad Base64 or an undecodable card yields null instead of a verdict.
        val card = runCatching { FingerprintCardWire.decode(Base64.decode(base64, Base64.NO_WRAP)) }
            .getOrNull() ?: return null
        // The card's own phone is checked against the identity key stored for that number; a
        // number without a stored key is passed as null.
        val verdict = Fingerprint.verifyScan(card, card.phone, c.peerIdentityKey(card.phone))
        when (verdict) {
            ScanVerdict.MATCH -> markVerified(card.phone)
            // A mismatch only raises an alert; the verified set is left unchanged.
            ScanVerdict.MISMATCH -> alert.value = str().scannedKeyMismatch(card.phone)
            ScanVerdict.WRONG_PERSON -> Unit
        }
        return ScanOutcome(card.phone, verdict)
    }

    fun markVerified(peer: String) {
        // updateAndGet applies the change atomically, and the returned set is what gets written,
        // so the file matches the in-memory state after this call.
        val set = verifiedContacts.updateAndGet { it + peer }
        secureWrite(verifiedFile, cbor.encodeToByteArray<Set<String>>(set))
    }

    fun unverify(peer: String) {
        val set = verifiedContacts.updateAndGet { it - peer }
        secureWrite(verifiedFile, cbor.encodeToByteArray<Set<String>>(set))
    }

    fun dismissAlert() { alert.value = null }

    internal suspend fun enqueue(entry: OutboxEntry) {
        outboxMutex.withLock {
            // The add and the full rewrite share one lock so concurrent enqueues cannot write an
            // older snapshot over a newer one.
            outbox.add(entry)
            secureWrite(outboxFile, cbor.encodeToByteArray<List<OutboxEntry>>(outbox.toList()))
        }
    }

}
