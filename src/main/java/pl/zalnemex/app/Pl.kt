/*
 * Supplies every user-facing text of the app in Polish by implementing the Strings interface as a
 * stateless singleton. Most members are fixed literals. The functions build a sentence from
 * caller-supplied values such as names, counts, durations or error messages. Callers that hold a
 * Strings reference get these Polish texts, and Pl's members carry no lookup state or mutable
 * data. The only private data is the month-name table that dayDate reads.
 */
package pl.zalnemex.app

/** Polskie teksty interfejsu. */
object Pl : Strings {
    /**
     * Generic button and dialog labels. They are bare words, so one text serves every dialog that
     * needs that action.
     */
    override val cancel = "Anuluj"
    override val ok = "OK"
    override val save = "Zapisz"
    override val delete = "Usuń"
    override val add = "Dodaj"
    override val close = "Zamknij"
    override val back = "Wstecz"
    override val next = "Dalej"
    override val send = "Wyślij"
    override val export = "Eksportuj"
    /**
     * The trailing underscore is needed because import is a hard keyword in Kotlin, and a property
     * with that plain name would have to be written with backticks.
     */
    override val import_ = "Importuj"
    override val join = "Dołącz"
    override val yes = "Tak"
    override val no = "Nie"

    override val settingsLanguageSection = "Język"
    override val settingsLanguageLabel = "Język aplikacji"
    /**
     * Each language option is written in its own language, so the choice stays recognisable
     * whichever language is active. The English option also carries a Polish gloss in parentheses.
     */
    override val languagePolish = "Polski"
    override val languageEnglish = "English (angielski)"

    /**
     * Channel names and descriptions come in pairs, one pair per notification channel. Calls and
     * messages are split into separate one-to-one and group channels, so each channel can have its
     * own system sound and vibration setting.
     */
    override val notifOngoingChannel = "Połączenie w tle"
    override val notifOngoingChannelDesc = "Utrzymuje szyfrowane połączenie w tle"
    override val notifCallsChannel = "Rozmowy"
    override val notifCallsChannelDesc = "Przychodzące rozmowy 1:1"
    override val notifCallsGroupChannel = "Rozmowy grupowe"
    override val notifCallsGroupChannelDesc = "Przychodzące rozmowy grupowe"
    override val notifMessagesChannel = "Wiadomości"
    override val notifMessagesChannelDesc = "Nowe wiadomości od osób"
    override val notifMessagesGroupChannel = "Wiadomości grupowe"
    override val notifMessagesGroupChannelDesc = "Nowe wiadomości w grupach"
    /**
     * Texts for the ongoing background notification. There is one state for connected, one for
     * connecting and one for an active call.
     */
    override val notifConnected = "Połączony — szyfrowanie E2EE"
    override val notifConnecting = "Łączenie…"
    override val notifCallOngoing = "Rozmowa w toku"

    /**
     * Title and body of the notification shown after the app has been updated. The body asks the
     * user to tap it.
     */
    override val notifUpdatedTitle = "Zalnemex zaktualizowany"
    override val notifUpdatedText = "Dotknij, aby otworzyć"

    override val callAnswer = "Odbierz"
    override val callDecline = "Odrzuć"
    override val callHangup = "Rozłącz"
    override val callWaiting = "Połączenie oczekujące"
    override val voiceCallE2EE = "Rozmowa głosowa E2EE"
    /**
     * The caller's label is inserted verbatim after the verb. For example, who = "A" gives "Dzwoni
     * A".
     */
    override fun incomingCallTitle(who: String) = "Dzwoni $who"
    override val groupCall = "Rozmowa grupowa"
    /**
     * This fallback group name is a plain noun. Callers can use it where a group has no name of
     * its own.
     */
    override val groupDefaultName = "Grupa"

    /**
     * Labels for audio output routes. The Bluetooth and USB names are left untranslated, as in the
     * other language files.
     */
    override val audioSpeaker = "Głośnik"
    override val audioEarpiece = "Słuchawka"
    override val audioBluetooth = "Bluetooth"
    override val audioHearingAid = "Aparat słuchowy"
    override val audioWiredHeadset = "Słuchawki przewodowe"
    override val audioUsb = "USB"

    override val biometricTitle = "Odblokuj Zalnemex"
    override val biometricSubtitle = "Potwierdź tożsamość, aby wejść"

    /**
     * The attachment labels begin with an emoji so the kind of attachment is visible in previews.
     * attachFile below uses the same pattern.
     */
    override val attachPhoto = "📷 Zdjęcie"
    override val attachVoice = "🎤 Głosówka"

    /**
     * Builds the one-line call-history entry. A missed call has no duration, so durationSec is
     * ignored in that branch. An outgoing missed call reads as cancelled, and an incoming one
     * reads as not answered.
     */
    override fun callLog(video: Boolean, outgoing: Boolean, missed: Boolean, durationSec: Int) =
        if (missed) {
            // The adjective is neuter ("głosowe") because it agrees with the noun "połączenie" in
            // the missed-call sentences.
            val kind = if (video) "wideo" else "głosowe"
            if (outgoing) "📵 Anulowane połączenie $kind" else "📵 Nieodebrane połączenie $kind"
        } else {
            val icon = if (video) "🎥" else "📞"
            // Here the adjective is feminine ("głosowa") because it agrees with "rozmowa". A
            // single shared adjective would break grammatical agreement in one of the two
            // branches.
            val kind = if (video) "wideo" else "głosowa"
            // The arrow encodes direction: up-right for outgoing calls and down-left for incoming
            // calls.
            val arrow = if (outgoing) "↗" else "↙"
            // Whole minutes come from integer division and the remainder gives seconds, with no
            // hour field. For example, 125 s gives mm = 2 and ss = 5, and 3725 s gives mm = 62 and
            // ss = 5.
            val mm = durationSec / 60
            val ss = durationSec % 60
            // The icon, kind and arrow are interpolated into the format string itself. They are
            // fixed literals with no percent signs, so only the two numeric placeholders are
            // consumed. %02d pads the seconds, so 125 s renders as "📞 Rozmowa głosowa ↗ · 2:05".
            // String.format uses the default locale for the digits.
            String.format("$icon Rozmowa $kind $arrow · %d:%02d", mm, ss)
        }

    /**
     * The trailing space lets callers prepend this prefix directly to a message preview without
     * adding their own separator.
     */
    override val youPrefix = "Ty: "
    override val messageDeleted = "🚫 Wiadomość usunięta"

    /**
     * Plain concatenation: the file name follows the paperclip emoji and a space unchanged. An
     * empty name leaves just the prefix.
     */
    override fun attachFile(name: String) = "📎 " + name
    override val regLockSetFailed = "Nie udało się ustawić blokady (offline?)."
    override val regLockDisableFailed = "Nie udało się wyłączyć blokady (offline?)."
    override val registerFailed = "rejestracja nieudana"
    override val wrongCode = "zły kod"
    /**
     * The 100 MB figure appears only in this text. The check that enforces a limit is done by
     * whatever code shows the message.
     */
    override val fileTooLarge = "Plik za duży (limit 100 MB)."
    override val forwardPrepFailed = "Nie udało się przygotować załącznika do przekazania."
    override val downloadFailed = "Nie udało się pobrać załącznika."
    override val callUnavailableNoServer = "Rozmowa niedostępna — brak połączenia z serwerem."
    override val callDropped = "Rozmowa przerwana — druga strona zniknęła."
    override val invalidPhone = "Niepoprawny numer telefonu."

    /**
     * Row labels for the call statistics screen. Values such as statOn, statOff and the e2e*Value
     * strings below fill the matching columns.
     */
    override val statEncryption = "Szyfrowanie"
    override val statSas = "Kod (SAS)"
    override val statAudioCodec = "Audio kodek"
    override val statAudioFrames = "Audio ramki ↑ / ↓"
    override val statAudioLost = "Audio utracone (PLC)"
    override val statAudioRecovered = "Audio odzyskane (FEC)"
    override val statVideoCodec = "Wideo kodek"
    override val statVideoFrames = "Wideo ramki ↑ / ↓"
    override val statRemoteVideo = "Obraz zdalny"
    override val statLocalCamera = "Kamera lokalna"
    override val statAudioOut = "Wyjście audio"
    override val statRelay = "Przekaźnik"
    override val statActiveSpeakers = "Nadający głos"
    override val statVideoSenders = "Nadawcy wideo"
    override val statOn = "wł."
    override val statOff = "wył."
    override val statDisabled = "wyłączony"
    override val statEarpieceBt = "Słuchawka/BT"
    /**
     * The three encryption descriptions cover a one-to-one call with the post-quantum hybrid, a
     * classic X25519-only call and a group call that uses per-participant sender keys.
     */
    override val e2ePqValue = "E2E · X25519 + ML-KEM-768 (post-kwant.)"
    override val e2eClassicValue = "E2E · X25519"
    override val e2eGroupValue = "E2E · sender keys (klucz na uczestnika)"
    override val relayNoContentParen = "bez wglądu w treść"
    override val participant = "uczestnik"
    override val callInProgressTapReturn = "Rozmowa w toku — dotknij, aby wrócić"
    override val minimize = "Zwiń"
    override val checkUpdates = "Sprawdź aktualizacje"
    override val updateUpToDate = "Masz najnowszą wersję."
    override val updateCheckFailed = "Nie udało się sprawdzić aktualizacji."
    override val updateViaPlay = "Aktualizacje obsługuje Google Play."
    override val openLabel = "Otwórz"
    override val download = "Pobierz"
    override val restore = "Przywróć"
    override val enable = "Włącz"
    override val clear = "Wyczyść"
    override val confirm = "Potwierdź"

    override val register = "Zarejestruj"
    override val goBack = "Wróć"
    /**
     * Arrow-prefixed variants of the back and cancel labels. goBack holds the same word without
     * the arrow, so each screen can pick whichever form suits it.
     */
    override val backArrow = "← Wróć"
    override val cancelArrow = "← Anuluj"
    override val password = "Hasło"
    override val passwordMin6 = "Hasło (min. 6 znaków)"
    override val wrongPasswordOrFile = "Złe hasło lub niepoprawny plik."
    override val fileReadFailed = "Nie udało się odczytać pliku."
    /**
     * msg is nullable. A Kotlin string template renders null as the word "null", so
     * saveFailed(null) yields "Nie udało się zapisać: null". The same holds for every other
     * function here that takes String?.
     */
    override fun saveFailed(msg: String?) = "Nie udało się zapisać: $msg"
    override val voiceCallTitle = "Rozmowa głosowa"
    override val videoCallTitle = "Rozmowa wideo"
    /**
     * Returns two lines separated by \n: the question naming the callee, then the call kind. Video
     * selects "wideo" and otherwise "głosowe", the neuter form that agrees with "Połączenie".
     */
    override fun callConfirmText(name: String, video: Boolean) =
        "Zadzwonić do: $name?\nPołączenie ${if (video) "wideo" else "głosowe"} — szyfrowane E2E."
    override val callButtonVideo = "🎥 Zadzwoń"
    override val callButtonVoice = "📞 Zadzwoń"
    override val calling = "Dzwonię…"
    override val disconnected = "Rozłączono"
    override val mute = "Wycisz"
    override val camera = "Kamera"
    override val endCall = "Zakończ"
    override val cameraDenied = "Brak zgody na kamerę."
    override val micDenied = "Brak zgody na mikrofon."
    override val remoteCameraOff = "Kamera rozmówcy wyłączona"
    override val incomingVideoLabel = "Połączenie wideo"
    override val incomingCallLabel = "Połączenie przychodzące"

    /**
     * Short status lines for the incoming-call state. The busy variant covers a second call
     * arriving while another call is already running.
     */
    override val callWaitingBusy = "⏳ połączenie oczekujące (trwa inna rozmowa)"
    override val incomingVideoStatus = "📹 połączenie wideo"
    override val incomingCallStatus = "📞 połączenie przychodzące"

    /**
     * Answer options offered when another call is active or the incoming call has video.
     * answerAudioOnly accepts a video call without sending camera.
     */
    override val answerEndCurrent = "Odbierz (zakończ obecną)"
    override val answerWithVideo = "Odbierz z wideo"

    override val answerAudioOnly = "🎧 Odbierz tylko audio"
    override val callStatsTitle = "Statystyki połączenia"
    override val collectingData = "Zbieranie danych…"
    override val downloadingHint = "pobieranie…"
    override val tapToDownloadPhoto = "📷 dotknij, aby pobrać"
    override val attachFileMenu = "📄 Plik"
    override val recordFailed = "Nie udało się nagrywać."
    override val sendThisFile = "Wysłać ten plik?"
    /**
     * The leading space lets this suffix be appended directly to another label.
     */
    override val videoSuffix = " · wideo"
    override val forwardTo = "Przekaż do…"
    override val noContacts = "Brak kontaktów."
    override val edited = "edytowano"
    /**
     * The message context-menu entries each begin with an icon. star and unstar, like pin and
     * unpin further down, form toggle pairs that share a single icon.
     */
    override val reply = "↩ Odpowiedz"
    override val star = "⭐ Zaznacz"
    override val unstar = "☆ Odznacz"
    override val forward = "↪ Przekaż dalej"
    override val edit = "✏ Edytuj"
    override val deleteForMe = "🗑 Usuń u mnie"
    override val deleteForAll = "🗑 Usuń u wszystkich"
    /**
     * Labels for the disappearing-message timer choices. Only the display names live here, not the
     * durations they stand for.
     */
    override val ttlOff = "Wyłączone"
    override val ttl5min = "5 minut"
    override val ttl1hour = "1 godzina"
    override val ttl1day = "1 dzień"
    override val ttl1week = "1 tydzień"
    override val defaultFileName = "plik"
    override val openChooser = "Otwórz"
    override val noAppToOpen = "Brak aplikacji do otwarcia tego pliku."
    override val appLocked = "Zalnemex zablokowany"
    override val unlock = "Odblokuj"
    /**
     * The version string is appended after the colon and space exactly as given.
     */
    override fun newVersion(v: String) = "Nowa wersja Zalnemex: " + v

    /**
     * Used to prefix a raw error message. Unlike the String? helpers, it takes a non-null String.
     */
    override fun errorPrefix(msg: String) = "Błąd: " + msg
    override val updateAvailable = "Dostępna aktualizacja"
    override val updateDownloading = "Pobieranie…"
    override val updateNow = "Zaktualizuj"
    override val later = "Później"
    override val exportIdentity = "💾 Eksportuj tożsamość (kopia)"

    /**
     * Texts for the identity-backup export. The warning stresses that the file holds private keys,
     * and noIdentityToExport covers the case where no identity exists yet.
     */
    override val identityBackupPassword = "Hasło kopii tożsamości"
    override val identityBackupWarn = "Kopia zawiera Twoje KLUCZE PRYWATNE — zabezpiecz ją mocnym hasłem i trzymaj bezpiecznie."
    override val noIdentityToExport = "Brak tożsamości do eksportu."
    override val identitySaved = "Zapisano kopię tożsamości."
    override val restoreFromIdentityBackup = "Przywróć z kopii tożsamości"
    override val exportChats = "💬 Eksportuj rozmowy (kopia)"

    /**
     * Chat-backup texts. The merge notice tells the user that restoring combines the backup with
     * the current history and does not replace it.
     */
    override val restoreChatsFromBackup = "Przywróć rozmowy z kopii"
    override val chatBackupPassword = "Hasło kopii rozmów"
    override val chatBackupWarn = "Kopia zawiera treść rozmów — zabezpiecz ją mocnym hasłem."
    override val chatBackupMergeInfo = "Historia z kopii zostanie SCALONA z bieżącą (nic nie zniknie)."
    override val noHistoryToExport = "Brak historii do eksportu."
    override val historySaved = "Zapisano kopię rozmów."
    override val chatsRestored = "Przywrócono rozmowy z kopii."
    /**
     * Registration-lock texts. The PIN prompt asks for at least 4 characters, and regLockPinInfo
     * tells the user that the lock lapses after about a week without a login.
     */
    override val regLockTitle = "Blokada rejestracji (PIN)"
    override val regLockDesc = "Wymaga PIN-u przy rejestracji numeru na nowym telefonie (ochrona przed SIM-swap)."
    override val setRegLockPin = "Ustaw PIN blokady"
    override val regLockPinInfo = "Zapamiętaj ten PIN — będzie potrzebny do rejestracji numeru na nowym telefonie. Po ok. tygodniu bez logowania blokada odpuszcza (zabezpieczenie przed trwałym zablokowaniem numeru)."
    override val pinMin4 = "PIN (min. 4 znaki)"
    /**
     * Labels for the auto-lock grace period. Only the two end options are named here.
     */
    override val lockAfterBackground = "Blokuj po czasie w tle"
    override val lockAfterBackgroundDesc = "Po tym czasie nieaktywności apka znów poprosi o PIN/biometrię."
    override val lockGraceImmediate = "Natychmiast"
    override val lockGrace1hour = "1 godz."
    override val clearAllHistoryBtn = "🗑 Wyczyść całą historię rozmów"
    override val clearAllHistoryTitle = "Wyczyścić całą historię?"
    /**
     * The confirmation text says the wipe is irreversible, covers both one-to-one and group
     * messages plus downloaded attachments, and affects only this device.
     */
    override val clearAllHistoryWarn = "Usunie WSZYSTKIE wiadomości (1:1 i grupy) oraz pobrane załączniki z tego telefonu. Operacja jest nieodwracalna i dotyczy tylko tego urządzenia — u rozmówców nic nie znika."
    override val channelSettingsFailed = "Nie udało się otworzyć ustawień kanału."
    override val ringtoneSet = "Ustawiono dzwonek."
    override val soundsSection = "Dźwięki i powiadomienia"
    /**
     * Explains the split in the sound settings: message sounds are set in the system channel
     * settings, while call ringtones are chosen inside the app, separately for people and for
     * groups.
     */
    override val soundsBody = "Osobne kanały dla wiadomości od osób i grup — dźwięk oraz wibrację każdego ustawisz w systemie (przyciski otwierają właściwy kanał). Dzwonek rozmów wybierasz tutaj, osobno dla 1:1 i grup."
    override val soundMsgPeople = "🔔 Dźwięk wiadomości — osoby"
    override val soundMsgGroups = "🔔 Dźwięk wiadomości — grupy"
    override val ringtonePeople = "📞 Dzwonek rozmów — osoby"
    override val ringtoneGroups = "👥 Dzwonek rozmów — grupy"

    override val readReceiptsTitle = "Potwierdzenia odczytu"
    /**
     * Quoted words use Polish typographic quotes („ ”) here and in other texts. Changing them to
     * ASCII quotes would change the displayed punctuation.
     */
    override val readReceiptsDesc = "Wysyłaj innym „odczytano” (✓✓ kolorem). Doręczenie (✓✓) działa zawsze."

    override val showStatusTitle = "Pokazuj mój status"
    /**
     * The text describes status visibility as mutual: the user sees contacts' status only while
     * sharing their own.
     */
    override val showStatusDesc = "Kontakty widzą, czy jesteś online / „w rozmowie” / „ostatnio widziany”. Wzajemne — ich status widzisz tylko, gdy sam udostępniasz."
    override val screenProtectionTitle = "Ochrona ekranu"
    override val screenProtectionDesc = "Blokuje zrzuty ekranu i podgląd w menu ostatnich aplikacji."
    override val appLockTitle = "Blokada aplikacji"
    override val appLockDesc = "Wymaga biometrii lub PIN-u urządzenia przy wejściu."
    override val callHistoryTitle = "Historia rozmów głosowych/wideo"
    override val callHistoryDesc = "Zapisuj w rozmowie wpis o każdym połączeniu (kto, kiedy, czas). Wyłącz, by nie zostawiać śladu po rozmowach."
    override val tagline = "Twój poufny komunikator"
    override val batterySection = "Działanie w tle (bateria)"
    override val batteryOk = "✅ Zalnemex jest zwolniony z oszczędzania baterii — dzwonek i wiadomości działają w tle."
    override val batteryWarn = "⚠️ Oszczędzanie baterii może usypiać Zalnemex w tle (nie przyjdzie dzwonek). Zalecane: zwolnij Zalnemex. Na Samsungu dodatkowo: Ustawienia → Bateria → „Aplikacje nieusypiane” → dodaj Zalnemex."
    override val batteryDisableBtn = "🔋 Wyłącz oszczędzanie baterii dla Zalnemex"
    override val settingsSection = "Ustawienia"
    override val featuresSection = "Co potrafi"
    /**
     * A single string whose bullet points are separated by \n, so it renders as a list in any
     * plain text view without further markup.
     */
    override val featuresBody = "• Wiadomości 1:1 i grupowe, z potwierdzeniami doręczenia/odczytu i wskaźnikiem „pisze…”.\n• Załączniki: zdjęcia, pliki i głosówki — szyfrowane E2E (serwer widzi tylko szyfrogram).\n• Odpowiedzi z cytatem, reakcje emoji, edycja i usuwanie u wszystkich, przekazywanie dalej.\n• @wzmianki w grupach oraz przypinanie, wyciszanie i archiwizowanie rozmów.\n• Wyszukiwanie w rozmowach i znikające wiadomości (TTL).\n• Rozmowy głosowe (HD) i wideo 1:1 oraz rozmowy głosowe grupowe.\n• Nazwy z książki telefonu, dodawanie kontaktu z książki.\n• Powiadomienia w tle bez Google (push), auto-aktualizacja, kopia tożsamości i rozmów."
    override val e2eSection = "Szyfrowane end-to-end"
    override val e2eBody = "Treść widzą wyłącznie Twój telefon i telefon rozmówcy. Klucze prywatne nigdy nie opuszczają urządzenia — powstają na nim i tam zostają."
    override val atRestSection = "Dane na urządzeniu (at-rest)"
    override val atRestBody = "Klucze, historia rozmów, kontakty i sesje są szyfrowane na dysku kluczem sprzętowym z Android Keystore (nie opuszcza bezpiecznego układu telefonu). Dzięki temu fizyczny dostęp do pamięci czy root nie ujawnia treści. Blokadę ekranu aplikacji (biometria/PIN) włączysz w Ustawieniach powyżej."
    override val serverSection = "Serwer NIE jest endpointem"
    override val serverBody = "Prawdziwe endpointy rozmowy to same telefony. Serwer-przekaźnik jest celowo wyłączony z zaufania: przekazuje tylko szyfrogramy i niezbędne minimum metadanych routingu (kto → do kogo). Nie zna treści, nie ma kluczy prywatnych, nie potrafi odszyfrować ani wiadomości, ani głosu, ani obrazu. Nawet po przejęciu serwera napastnik widzi wyłącznie zaszyfrowane bajty."
    override val identitySection = "Tożsamość"
    override val identityBody = "Konto to Twój numer telefonu związany z parą kluczy tożsamości urządzenia (podpis Ed25519 + klucz X25519). Serwer trzyma wyłącznie klucze PUBLICZNE. Każde połączenie jest podpisywane kluczem tożsamości, więc nie da się wysłać wiadomości „w cudzym imieniu”."
    override val pqSection = "Klucze rozmowy — hybryda post-kwantowa"
    /**
     * Also a multi-line string. The bullet lines name the two key-agreement mechanisms that pqBody
     * explains are combined.
     */
    override val pqBody = "Sesje i rozmowy uzgadniają wspólny sekret w hybrydzie dwóch mechanizmów:\n• X25519 — klasyczne ECDH (Diffie-Hellman na krzywej eliptycznej),\n• ML-KEM-768 (Kyber) — mechanizm odporny na komputery kwantowe.\nKlucz końcowy łączy OBA. Rozmowa jest bezpieczna, dopóki trzyma KTÓRYKOLWIEK z nich — więc nawet gdy ktoś w przyszłości zbuduje komputer kwantowy i złamie X25519, ML-KEM nadal chroni (odporność na atak „zbierz teraz, odszyfruj później”)."
    override val messagesSection = "Wiadomości"
    /**
     * Describes message encryption with per-message AES-256-GCM keys and ciphertext bound to its
     * envelope. These are user-facing claims; the cryptography itself lives elsewhere.
     */
    override val messagesBody = "Asynchroniczny handshake typu PQXDH (preklucze na serwerze, żeby pisać nawet do offline’owego rozmówcy). Każda wiadomość szyfrowana osobno AES-256-GCM na kluczu z łańcucha; szyfrogram jest związany z kopertą (nadawca/odbiorca/id) — przełożenie go w inne miejsce natychmiast go unieważnia."
    override val ratchetBody = "Klucze wiadomości idą łańcuchem (każdy ginie po użyciu → wyciek jednego nie odsłania wcześniejszych), a przy każdej wymianie tam-i-z-powrotem następuje krok Diffie-Hellman odświeżający sekret. Dzięki temu nawet po jednorazowym wykradzeniu stanu sesji dalsza rozmowa sama się „leczy” (post-compromise security) — ten sam mechanizm co w Signalu, u nas z dokładką post-kwantową."
    override val voiceVideoSection = "Głos i wideo"
    override val voiceVideoBody = "Osobny, efemeryczny klucz na KAŻDĄ rozmowę (X25519 + ML-KEM-768), inny dla każdego kierunku. Ramki audio i wideo szyfrowane AES-256-GCM i wysyłane po UDP przez przekaźnik — który znów widzi wyłącznie szyfrogramy. W grupach każdy nadaje własnym kluczem (sender keys), z wymianą kluczy przy zmianie składu."
    override val verifySection = "Weryfikacja rozmówcy"
    override val verifyBody = "Aby wykluczyć podsłuch „człowiek pośrodku”, porównajcie kod bezpieczeństwa (SAS) — na głos w trakcie rozmowy albo liczbę bezpieczeństwa z ekranu weryfikacji innym zaufanym kanałem. Zmiana klucza tożsamości rozmówcy natychmiast podnosi ostrzeżenie."
    override val noDataCollection = "Zalnemex nie zbiera danych, nie ma reklam ani analityki."
    override val pqSubtitle = "szyfrowanie post-kwantowe · X25519 + ML-KEM-768"
    override val enterPhonePrompt = "Podaj swój numer telefonu — to Twoja tożsamość w Szepcie."
    override val yourPhoneNumber = "Twój numer telefonu"
    /**
     * The phone number is inserted as given. The text tells the user to expect a 6-digit code,
     * which matches the smsCode6 field label.
     */
    override fun otpSentTo(phone: String) =
        "Wysłaliśmy SMS z kodem na $phone — przepisz 6-cyfrowy kod poniżej"
    /**
     * Shown in place of the SMS step when registration requires an invite code. inviteCodeLabel
     * labels the matching field.
     */
    override val enterInviteCode = "Podaj kod zaproszenia od administratora serwera"
    override val smsCode6 = "Kod z SMS (6 cyfr)"
    override val inviteCodeLabel = "Kod zaproszenia"
    override val regLockPinTitle = "PIN blokady rejestracji"
    override val regLockPinPrompt = "To konto ma włączoną blokadę rejestracji. Podaj PIN, aby przejąć numer na tym telefonie."
    override val wrongRegLockPin = "Zły PIN blokady."
    override val homeSubtitle = "poufny · szyfrowanie post-kwantowe"
    /**
     * Connection indicators use a filled circle for online and a hollow circle for connecting, so
     * the state is visible even without colour.
     */
    override val connectionOnline = "● online"
    override val connectionConnecting = "○ łączenie…"
    override val searchHint = "🔎 Szukaj: kontakt lub numer"
    override val videoCallNeedsCamera = "Rozmowa wideo wymaga zgody na kamerę."
    override val noResults = "Brak wyników"
    override val fromPhoneBook = "Z książki telefonu"
    override val groups = "Grupy"
    override val joinByCodeShort = "🔗 dołącz"
    override val newGroupShort = "+ nowa"
    override val noGroups = "brak grup"
    override val noMessages = "brak wiadomości"
    override val contacts = "Kontakty"
    override val archivedLabel = "zarchiwizowana"
    override val newGroup = "Nowa grupa"
    override val groupName = "Nazwa grupy"
    /**
     * The trailing colon introduces the member list that follows it on the screen.
     */
    override val selectMembers = "Wybierz członków:"
    /**
     * Lowercase remove and add labels for compact per-row actions in member lists.
     */
    override val removeLower = "usuń"
    override val addLower = "dodaj"
    override val createGroup = "Utwórz grupę"
    override val groupSettings = "Ustawienia grupy"
    override val changeName = "✎ Zmień"
    override val inviteToGroup = "Zaproś do grupy"
    override val inviteShareCode = "🔗 Zaproś (udostępnij kod)"
    /**
     * The leading space lets this suffix follow a member's name directly, marking the user's own
     * row.
     */
    override val youSuffix = " (Ty)"
    override val addParticipant = "➕ Dodaj uczestnika"
    override val leaveGroup = "🚪 Opuść grupę"
    override val renameGroup = "Zmień nazwę grupy"
    override val addParticipants = "Dodaj uczestników"
    override val allContactsInGroup = "Wszystkie Twoje kontakty są już w grupie."
    override val joinGroup = "Dołącz do grupy"
    /**
     * Explains the join flow: pasting a code only sends a request, and an existing group member
     * has to approve it.
     */
    override val joinByCodeInfo = "Wklej kod zaproszenia otrzymany od członka grupy. Wyślemy prośbę o dołączenie — dodanie zatwierdzi członek grupy."
    override val inviteCodePlaceholder = "kod zaproszenia"
    override val invalidInviteCode = "Nieprawidłowy kod zaproszenia."
    override val sendRequest = "Wyślij prośbę"
    override val groupLower = "grupa"
    override val videoConfNeedsCamera = "Wideokonferencja wymaga zgody na kamerę."
    override val approve = "Zatwierdź"

    override val groupCallOngoing = "🟢 Trwa rozmowa grupowa"
    /**
     * The placeholder hints with "(@)" that mentions can be typed in group messages.
     */
    override val groupMessagePlaceholder = "Wiadomość… (@)"
    override val groupCallIncoming = "👥 połączenie grupowe"
    override val addToCall = "Dodaj do rozmowy"
    override val allMembersInCall = "Wszyscy członkowie grupy są już w rozmowie."
    override val callToInvite = "Zadzwoń, żeby dołączył(a) do konferencji:"
    override val waitingForVideo = "Czekam na obraz…"
    override val you = "Ty"
    override val typing = "pisze…"
    override val editingLabel = "✏ Edytujesz"
    override val messagePlaceholder = "Napisz wiadomość…"
    override val verificationTitle = "Weryfikacja"
    override val verifiedStatus = "🔒 zweryfikowany"
    override val unverifiedStatus = "🔓 niezweryfikowany"
    /**
     * Verification instructions. The safety number must be identical on both sides, and
     * safetyNumberPending covers the case where no peer key is known yet.
     */
    override val verifyInstructions = "Porównajcie z rozmówcą poniższą liczbę bezpieczeństwa — na głos w trakcie rozmowy albo innym zaufanym kanałem. Musi być IDENTYCZNA po obu stronach. Zgodność wyklucza podsłuch „człowiek pośrodku”; zmiana klucza tożsamości rozmówcy natychmiast podnosi ostrzeżenie."
    override val safetyNumber = "Liczba bezpieczeństwa"
    override val markVerified = "Porównaliśmy — oznacz jako zweryfikowane"
    override val unverifyBtn = "Cofnij weryfikację"
    override val safetyNumberPending = "Liczba pojawi się po pierwszej wymianie wiadomości (potrzebny klucz rozmówcy)."

    /**
     * presenceOnline matches connectionOnline word for word. The two are kept as separate members
     * so the presence and connection texts can differ.
     */
    override val presenceOnline = "● online"
    override val presenceBusy = "● w rozmowie"
    override val lastSeenRecently = "niedawno"
    override val lastSeenMomentAgo = "przed chwilą"
    /**
     * The count is printed as-is. "min" is an abbreviation and does not inflect, so any value
     * reads correctly, for example 7 gives "7 min temu".
     */
    override fun lastSeenMinutesAgo(min: Long) = "$min min temu"
    override fun lastSeenTodayAt(hm: String) = "dziś o $hm"
    override fun lastSeenYesterdayAt(hm: String) = "wczoraj o $hm"
    /**
     * Prefixes whatever phrase it receives. For example, lastSeenLine(lastSeenTodayAt("14:05"))
     * yields "ostatnio dziś o 14:05".
     */
    override fun lastSeenLine(text: String) = "ostatnio $text"

    override val dayToday = "Dziś"
    override val dayYesterday = "Wczoraj"
    /**
     * Month names are in the genitive case, as Polish dates require ("3 maja", not "3 maj"). The
     * list holds exactly 12 entries in calendar order, indexed from 0.
     */
    private val plMonths = listOf(
        "stycznia", "lutego", "marca", "kwietnia", "maja", "czerwca",
        "lipca", "sierpnia", "września", "października", "listopada", "grudnia"
    )
    /**
     * monthIndex0 must be in 0..11, otherwise the list lookup throws IndexOutOfBoundsException. A
     * null year omits the year, so dayDate(3, 4, null) gives "3 maja" and dayDate(3, 4, 2020)
     * gives "3 maja 2020".
     */
    override fun dayDate(day: Int, monthIndex0: Int, year: Int?): String {
        val m = plMonths[monthIndex0]
        return if (year != null) "$day $m $year" else "$day $m"
    }

    /**
     * The name is inserted after the speech-bubble icon to form a "write to" action label.
     */
    override fun writeTo(n: String) = "💬 Napisz do $n"
    override val pin = "📌 Przypnij"
    /**
     * The group name sits in Polish quotes. The invite code comes last, after a blank line, and
     * the text tells the recipient where to paste it in the app.
     */
    override fun groupInviteMessage(name: String, code: String) =
        "Dołącz do grupy „$name” w Zalnemex — wklej ten kod w aplikacji (Grupy → 🔗 dołącz):\n\n$code"
    override val unpin = "📌 Odepnij"
    override val muteConv = "🔇 Wycisz"
    /**
     * The count is wrapped in parentheses. The arrow is supplied by the caller and appended after
     * a space.
     */
    override fun archiveLabel(count: Int, arrow: String) = "🗄 Archiwum ($count) $arrow"
    override val unmuteNotifications = "🔔 Powiadomienia"
    override val archive = "🗄 Archiwizuj"
    override val unarchive = "🗄 Przywróć"
    /**
     * These failure helpers take nullable messages and append them after a colon, with the same
     * null rendering as saveFailed.
     */
    override fun callJoinFailed(msg: String?) = "Nie udało się dołączyć do rozmowy: $msg"
    /**
     * The speaker count is printed as a plain number after the label.
     */
    override fun groupCallSpeaking(speakers: Int) = "👥 rozmowa grupowa · mówi teraz: $speakers"
    override fun joinRequestPreview(who: String) = "$who prosi o dołączenie do grupy"

    /**
     * The member count goes in parentheses after the heading word.
     */
    override fun participants(n: Int) = "Uczestnicy ($n)"
    override fun joinRequestRow(who: String) = "➕ $who prosi o dołączenie"
    override fun groupCallStartFailed(msg: String?) = "Nie udało się rozpocząć rozmowy grupowej: $msg"
    override fun joinRequestSent(name: String) = "Wysłano prośbę o dołączenie do „$name”."
    override fun joinRejected(name: String) = "Odrzucono Twoją prośbę o dołączenie do „$name”."
    /**
     * Names the recipient, or recipients, given by the caller that a group message did not reach.
     */
    override fun groupSendFailed(who: String) = "Wiadomość nie dotarła do: $who"
    override fun addToCallFailed(who: String) = "Nie udało się zaprosić $who do rozmowy."
    /**
     * Outcomes of placing a call. Each one puts the peer label at the start or end of a fixed
     * sentence.
     */
    override fun peerOffline(peer: String) = "$peer jest offline — nie można się dodzwonić."
    override fun peerRejected(peer: String) = "$peer odrzucił połączenie."
    override fun peerNotFound(peer: String) = "Nie znaleziono użytkownika $peer w Zalnemex (nie ma konta)."
    override fun callFailed(msg: String?) = "Nie udało się zadzwonić: $msg"
    override fun answerFailed(msg: String?) = "Nie udało się odebrać rozmowy: $msg"
    /**
     * Three key-change warnings of increasing length. The short one only states the change, the
     * long one asks for verification, and the resend variant tells the user to open the chat and
     * send again to accept the new key.
     */
    override fun keyChangedWarn(who: String) =
        "UWAGA: $who ma NOWY klucz tożsamości. Zweryfikujcie się zanim zaufasz tej rozmowie."
    override fun keyChangedShort(who: String) = "UWAGA: $who ma NOWY klucz tożsamości."
    override fun keyChangedResend(who: String) =
        "UWAGA: $who ma NOWY klucz tożsamości. Otwórz rozmowę i wyślij ponownie, żeby zaakceptować."
    /**
     * Reports that a scanned key differs from the stored key for that phone number.
     */
    override fun scannedKeyMismatch(phone: String) =
        "UWAGA: zeskanowany klucz $phone NIE zgadza się z zapamiętanym — możliwy MITM."
    /**
     * The SAS code is shown after a lock icon exactly as supplied.
     */
    override fun sasCode(code: String) = "🔒 kod: $code"
    /**
     * dur arrives already formatted; this function only prefixes the voice-note label.
     */
    override fun attachVoiceDur(dur: String) = "🎤 Głosówka $dur"
    /**
     * The count is inserted into a fixed sentence ending in "plików".
     */
    override fun sendNFiles(n: Int) = "Wysłać $n plików?"
    /**
     * The version string is inserted after the word "wersja", and a fixed credit follows after a
     * separator dot.
     */
    override fun versionBy(v: String) = "wersja $v  ·  by N0CALL"
}
