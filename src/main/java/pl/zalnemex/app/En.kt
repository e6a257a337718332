/*
 * Provides the English user-visible texts by implementing the Strings interface as a singleton
 * object, so callers read a property or call a function on a Strings instance instead of embedding
 * literals. Fixed labels are overriding vals, set once when the object is first accessed. Texts
 * that depend on runtime data are overriding functions that insert their arguments into string
 * templates. The only private state is the month-name list used by dayDate, and nothing is
 * reassigned after initialisation. Nothing here decides which Strings implementation is in use.
 */
package pl.zalnemex.app

/**
 * English strings.
 */
object En : Strings {

    // common
    override val cancel = "Cancel";  override val ok = "OK";  override val save = "Save";  override val delete = "Delete"
    override val add = "Add";  override val close = "Close";  override val back = "Back";  override val next = "Next"
    /**
     * `import` is a hard keyword in Kotlin, so the property needs the trailing underscore.
     * Renaming it means changing the Strings interface and every implementation together.
     */
    override val send = "Send";  override val export = "Export";  override val import_ = "Import";  override val join = "Join"
    override val yes = "Yes";  override val no = "No"

    // settings – language
    override val settingsLanguageSection = "Language"
    override val settingsLanguageLabel = "App language"
    /**
     * Each language choice is written as its own name. The Polish entry adds an English gloss in
     * parentheses, so both choices can be recognised whatever language is currently shown.
     */
    override val languagePolish = "Polski (Polish)"
    override val languageEnglish = "English"

    // notifications
    override val notifOngoingChannel = "Background connection"
    /**
     * The Channel and ChannelDesc properties come in name-and-description pairs. Calls and
     * messages each have a separate pair for people and for groups, giving four channel pairs
     * besides the background one.
     */
    override val notifOngoingChannelDesc = "Keeps the encrypted connection alive in the background"
    override val notifCallsChannel = "Calls"
    override val notifCallsChannelDesc = "Incoming 1:1 calls"
    override val notifCallsGroupChannel = "Group calls"
    override val notifCallsGroupChannelDesc = "Incoming group calls"
    override val notifMessagesChannel = "Messages"
    override val notifMessagesChannelDesc = "New messages from people"
    override val notifMessagesGroupChannel = "Group messages"
    override val notifMessagesGroupChannelDesc = "New messages in groups"
    override val notifConnected = "Connected — E2EE encryption"
    override val notifConnecting = "Connecting…"
    override val notifCallOngoing = "Call in progress"
    override val notifUpdatedTitle = "Zalnemex updated"
    override val notifUpdatedText = "Tap to open"
    override val callAnswer = "Answer"
    override val callDecline = "Decline"
    override val callHangup = "Hang up"
    override val callWaiting = "Call waiting"

    // call labels and audio outputs
    override val voiceCallE2EE = "E2EE voice call"
    /**
     * groupCall and groupDefaultName are separate properties even though both read as a group
     * noun, so a translation can word the call label and the fallback group name differently.
     */
    override val groupCall = "Group call"
    override val groupDefaultName = "Group"
    override val audioSpeaker = "Speaker"
    /**
     * These are display names for audio output routes. Each is a short noun that fits as a single
     * option label.
     */
    override val audioEarpiece = "Earpiece"
    override val audioBluetooth = "Bluetooth"
    override val audioHearingAid = "Hearing aid"
    override val audioWiredHeadset = "Wired headset"
    override val audioUsb = "USB"

    // biometric prompt
    override val biometricTitle = "Unlock Zalnemex"
    /**
     * The subtitle pairs with biometricTitle, which sits just above it. Both are plain strings,
     * with no placeholder for the user's name.
     */
    override val biometricSubtitle = "Confirm your identity to enter"

    // previews and error messages
    override val attachPhoto = "📷 Photo"
    /**
     * The preview texts start with an emoji glyph followed by a space. The emoji belongs to the
     * string, so anything that adds its own icon would show two.
     */
    override val attachVoice = "🎤 Voice message"
    /**
     * youPrefix ends with a colon and a space, so the preview text can be appended directly with
     * no extra separator.
     */
    override val youPrefix = "You: "
    override val messageDeleted = "🚫 Message deleted"
    /**
     * Both lock-failure messages name being offline only as a likely cause, with a question mark.
     * They carry no error detail from the failed call.
     */
    override val regLockSetFailed = "Couldn't enable the lock (offline?)."
    override val regLockDisableFailed = "Couldn't disable the lock (offline?)."
    /**
     * registerFailed and wrongCode are lowercase and have no final period, unlike the full
     * sentences around them.
     */
    override val registerFailed = "registration failed"
    override val wrongCode = "wrong code"
    /**
     * The size in this message is literal text. No limit value is read anywhere in this object, so
     * the wording does not follow any enforced limit on its own.
     */
    override val fileTooLarge = "File too large (100 MB limit)."
    override val forwardPrepFailed = "Couldn't prepare the attachment for forwarding."
    override val downloadFailed = "Couldn't download the attachment."
    override val callUnavailableNoServer = "Call unavailable — no connection to the server."
    override val callDropped = "Call dropped — the other side disappeared."
    override val invalidPhone = "Invalid phone number."

    // call statistics
    override val statEncryption = "Encryption"
    override val statSas = "Code (SAS)"
    override val statAudioCodec = "Audio codec"
    /**
     * Frame labels put two values side by side, separated by " / ", with arrow glyphs marking the
     * two directions. Audio and video use the same pattern.
     */
    override val statAudioFrames = "Audio frames ↑ / ↓"
    override val statAudioLost = "Audio lost (PLC)"
    override val statAudioRecovered = "Audio recovered (FEC)"
    override val statVideoCodec = "Video codec"
    override val statVideoFrames = "Video frames ↑ / ↓"
    override val statRemoteVideo = "Remote video"
    override val statLocalCamera = "Local camera"
    override val statAudioOut = "Audio output"
    override val statRelay = "Relay"
    override val statActiveSpeakers = "Speaking"
    override val statVideoSenders = "Video senders"
    /**
     * statOn, statOff and statDisabled are lowercase values meant to sit beside a statistic label,
     * not headings.
     */
    override val statOn = "on"
    override val statOff = "off"
    override val statDisabled = "disabled"
    override val statEarpieceBt = "Earpiece/BT"
    /**
     * There are three encryption descriptions: the hybrid post-quantum mode, the classic-only mode
     * and the per-participant group mode. Each begins with the same "E2E ·" marker.
     */
    override val e2ePqValue = "E2E · X25519 + ML-KEM-768 (post-quantum)"
    override val e2eClassicValue = "E2E · X25519"
    override val e2eGroupValue = "E2E · sender keys (per-participant key)"
    /**
     * Despite the name, this text contains no parentheses of its own.
     */
    override val relayNoContentParen = "no content access"
    override val participant = "participant"

    // call screen / incoming call / updates
    override val callInProgressTapReturn = "Call in progress — tap to return"
    /**
     * minimize, checkUpdates and the three update outcomes are independent labels. The up-to-date,
     * failed and store-managed messages are complete sentences ending with a period.
     */
    override val minimize = "Minimize"
    override val checkUpdates = "Check for updates"
    override val updateUpToDate = "You're on the latest version."
    override val updateCheckFailed = "Couldn't check for updates."
    override val updateViaPlay = "Updates are handled by Google Play."
    // common button labels
    override val openLabel = "Open"
    /**
     * openLabel and openChooser both read "Open", and goBack and back both read "Back". They stay
     * separate properties so another language can word each place differently.
     */
    override val download = "Download"
    override val restore = "Restore"
    override val enable = "Enable"
    override val clear = "Clear"
    override val confirm = "Confirm"
    override val register = "Register"
    /**
     * backArrow and cancelArrow put a leading arrow glyph inside the text itself, while goBack has
     * none.
     */
    override val goBack = "Back"
    override val backArrow = "← Back"
    override val cancelArrow = "← Cancel"
    override val password = "Password"
    /**
     * The minimum lengths in passwordMin6 and pinMin4 are literal text only. Nothing here checks
     * input length.
     */
    override val passwordMin6 = "Password (min. 6 characters)"
    override val wrongPasswordOrFile = "Wrong password or invalid file."
    override val fileReadFailed = "Couldn't read the file."
    override val voiceCallTitle = "Voice call"
    override val videoCallTitle = "Video call"
    /**
     * The two call buttons share the word "Call" and differ only by their leading emoji. The video
     * or voice meaning is carried by the glyph alone.
     */
    override val callButtonVideo = "🎥 Call"
    override val callButtonVoice = "📞 Call"
    override val calling = "Calling…"
    override val disconnected = "Disconnected"
    override val mute = "Mute"
    override val camera = "Camera"
    override val endCall = "End"
    override val cameraDenied = "Camera permission denied."
    override val micDenied = "Microphone permission denied."
    override val remoteCameraOff = "Peer's camera is off"
    /**
     * incomingVideoLabel has the same text as videoCallTitle but is kept apart for the
     * incoming-call screen.
     */
    override val incomingVideoLabel = "Video call"
    override val incomingCallLabel = "Incoming call"
    /**
     * callWaitingBusy is lowercase with a leading hourglass emoji and explains in parentheses why
     * the call is waiting.
     */
    override val callWaitingBusy = "⏳ call waiting (another call in progress)"
    override val incomingVideoStatus = "📹 video call"
    override val incomingCallStatus = "📞 incoming call"
    override val answerEndCurrent = "Answer (end current)"
    override val answerWithVideo = "Answer with video"
    override val answerAudioOnly = "🎧 Answer audio only"
    override val callStatsTitle = "Call statistics"
    override val collectingData = "Collecting data…"

    // chats / attachments (media UI)
    override val downloadingHint = "downloading…"
    /**
     * downloadingHint and tapToDownloadPhoto are lowercase fragments, unlike the sentence-style
     * errors nearby.
     */
    override val tapToDownloadPhoto = "📷 tap to download"
    override val attachFileMenu = "📄 File"
    override val recordFailed = "Couldn't record."
    override val sendThisFile = "Send this file?"
    /**
     * videoSuffix begins with a space and a middle dot, so it can be appended directly after
     * another text.
     */
    override val videoSuffix = " · video"
    override val forwardTo = "Forward to…"
    override val noContacts = "No contacts."
    override val edited = "edited"
    /**
     * The message-menu labels each open with a distinct glyph. The two delete choices share the
     * bin glyph and differ only in their wording.
     */
    override val reply = "↩ Reply"
    override val star = "⭐ Star"
    override val unstar = "☆ Unstar"
    override val forward = "↪ Forward"
    override val edit = "✏ Edit"
    override val deleteForMe = "🗑 Delete for me"
    override val deleteForAll = "🗑 Delete for everyone"

    // disappearing messages
    override val ttlOff = "Off"
    /**
     * The disappearing-message choices run from shortest to longest after ttlOff: five minutes,
     * one hour, one day, one week. The durations they stand for are not defined here.
     */
    override val ttl5min = "5 minutes"
    override val ttl1hour = "1 hour"
    override val ttl1day = "1 day"
    override val ttl1week = "1 week"
    /**
     * defaultFileName is a lowercase noun with no extension.
     */
    override val defaultFileName = "file"
    override val openChooser = "Open"
    override val noAppToOpen = "No app available to open this file."
    /**
     * appLocked and unlock form the lock-screen pair. The update prompt follows with a title, a
     * progress text and two buttons.
     */
    override val appLocked = "Zalnemex locked"
    override val unlock = "Unlock"
    override val updateAvailable = "Update available"
    override val updateDownloading = "Downloading…"
    override val updateNow = "Update"
    override val later = "Later"

    // Settings (UI)
    override val exportIdentity = "💾 Export identity (backup)"
    /**
     * The backup password labels, warnings and result messages come in parallel sets for identity
     * and for chats.
     */
    override val identityBackupPassword = "Identity backup password"
    /**
     * The warning is a full sentence that puts PRIVATE KEYS in capitals for emphasis. It sits on a
     * continuation line only for length.
     */
    override val identityBackupWarn =
        "The backup contains your PRIVATE KEYS — protect it with a strong password and keep it safe."
    override val noIdentityToExport = "No identity to export."
    override val identitySaved = "Identity backup saved."
    override val restoreFromIdentityBackup = "Restore from identity backup"
    override val exportChats = "💬 Export chats (backup)"
    override val restoreChatsFromBackup = "Restore chats from backup"
    override val chatBackupPassword = "Chat backup password"
    override val chatBackupWarn =
        "The backup contains chat content — protect it with a strong password."
    /**
     * The merge note states in the text that restored history is combined with the current one. No
     * merge behaviour is defined in this object.
     */
    override val chatBackupMergeInfo =
        "The backup history will be MERGED with the current one (nothing is lost)."
    override val noHistoryToExport = "No history to export."
    override val historySaved = "Chat backup saved."
    override val chatsRestored = "Chats restored from backup."
    override val regLockTitle = "Registration lock (PIN)"
    override val regLockDesc =
        "Requires a PIN when registering the number on a new phone (protection against SIM swap)."
    override val setRegLockPin = "Set lock PIN"
    /**
     * The PIN note describes the lock relaxing after about a week without sign-in. That period
     * appears here only as words.
     */
    override val regLockPinInfo =
        "Remember this PIN — you'll need it to register the number on a new phone. After about a week without signing in the lock relaxes (protection against permanently locking out the number)."
    override val pinMin4 = "PIN (min. 4 characters)"
    override val lockAfterBackground = "Lock after time in background"
    override val lockAfterBackgroundDesc = "After this idle time the app will ask for the PIN/biometrics again."
    /**
     * lockGraceImmediate and lockGrace1hour are labels for two choices of background lock time.
     * The durations themselves are not defined here.
     */
    override val lockGraceImmediate = "Immediately"
    override val lockGrace1hour = "1 hr"
    override val clearAllHistoryBtn = "🗑 Clear all chat history"
    override val clearAllHistoryTitle = "Clear all history?"
    override val clearAllHistoryWarn =
        "This will delete ALL messages (1:1 and groups) and downloaded attachments from this phone. The operation is irreversible and affects only this device — nothing disappears for your peers."
    override val channelSettingsFailed = "Couldn't open the channel settings."
    override val ringtoneSet = "Ringtone set."
    override val soundsSection = "Sounds and notifications"
    /**
     * soundsBody is one long paragraph with no line breaks, unlike featuresBody and pqBody, which
     * build bullet lists with "\n".
     */
    override val soundsBody = "Separate channels for messages from people and groups — set the sound and vibration of each in the system (the buttons open the right channel). You pick the call ringtone here, separately for 1:1 and groups."
    override val soundMsgPeople = "🔔 Message sound — people"
    override val soundMsgGroups = "🔔 Message sound — groups"
    override val ringtonePeople = "📞 Call ringtone — people"
    override val ringtoneGroups = "👥 Call ringtone — groups"
    override val readReceiptsTitle = "Read receipts"
    /**
     * The description puts "read" in typographic quotes and uses ✓✓ glyphs for both delivery and
     * read.
     */
    override val readReceiptsDesc =
        "Send others “read” (colored ✓✓). Delivery (✓✓) always works."
    override val showStatusTitle = "Show my status"
    override val showStatusDesc =
        "Contacts can see whether you're online / “in a call” / “last seen”. Mutual — you see their status only when you share yours."
    override val screenProtectionTitle = "Screen protection"
    override val screenProtectionDesc =
        "Blocks screenshots and the preview in the recent-apps menu."
    override val appLockTitle = "App lock"
    override val appLockDesc = "Requires device biometrics or PIN on entry."
    override val callHistoryTitle = "Voice/video call history"
    override val callHistoryDesc =
        "Save an entry in the chat for every call (who, when, duration). Turn off to leave no trace of calls."
    override val tagline = "Your private messenger"
    override val batterySection = "Background operation (battery)"
    override val batteryOk = "✅ Zalnemex is exempt from battery optimization — calls and messages work in the background."
    override val batteryWarn = "⚠️ Battery optimization may put Zalnemex to sleep in the background (calls won't ring). Recommended: exempt Zalnemex. On Samsung also: Settings → Battery → “Never sleeping apps” → add Zalnemex."
    override val batteryDisableBtn = "🔋 Disable battery optimization for Zalnemex"
    override val settingsSection = "Settings"
    override val featuresSection = "What it can do"
    /**
     * The bullet list is built by joining literals with +. Every line except the last ends in
     * "\n", so the text has no trailing newline. The joined string is built once, when the object
     * is initialised.
     */
    override val featuresBody = "• 1:1 and group messages, with delivery/read receipts and a “typing…” indicator.\n" +
        "• Attachments: photos, files and voice messages — E2E encrypted (the server sees only ciphertext).\n" +
        "• Quoted replies, emoji reactions, editing and delete-for-everyone, forwarding.\n" +
        "• @mentions in groups, plus pinning, muting and archiving chats.\n" +
        "• In-chat search and disappearing messages (TTL).\n" +
        "• Voice (HD) and video 1:1 calls, plus group voice calls.\n" +
        "• Names from your phone book, adding a contact from the book.\n" +
        "• Background notifications without Google (push), auto-update, identity and chat backups."
    /**
     * The about screen is written as Section and Body pairs: end-to-end, at-rest, server,
     * identity, post-quantum, messages, voice and video, and verification.
     */
    override val e2eSection = "End-to-end encrypted"
    override val e2eBody = "Only your phone and your peer's phone can see the content. Private keys never leave the device — they're created on it and stay there."
    override val atRestSection = "Data on the device (at-rest)"
    override val atRestBody = "Keys, chat history, contacts and sessions are encrypted on disk with a hardware key from the Android Keystore (it never leaves the phone's secure element). Thanks to this, physical access to storage or root does not reveal the content. You can enable the app screen lock (biometrics/PIN) in Settings above."
    override val serverSection = "The server is NOT an endpoint"
    override val serverBody = "The real call endpoints are the phones themselves. The relay server is deliberately excluded from trust: it only forwards ciphertext and the minimum routing metadata (who → to whom). It doesn't know the content, has no private keys, and cannot decrypt messages, voice or video. Even after the server is compromised, an attacker sees only encrypted bytes."
    override val identitySection = "Identity"
    override val identityBody = "An account is your phone number bound to the device's identity key pair (Ed25519 signature + X25519 key). The server holds only the PUBLIC keys. Every connection is signed with the identity key, so it's impossible to send a message “on someone else's behalf”."
    override val pqSection = "Call keys — post-quantum hybrid"
    /**
     * This body mixes a heading line with two bullet lines and a closing paragraph, each separated
     * by a "\n" placed at the end of the joined literals.
     */
    override val pqBody = "Sessions and calls agree on a shared secret using a hybrid of two mechanisms:\n" +
        "• X25519 — classic ECDH (elliptic-curve Diffie-Hellman),\n" +
        "• ML-KEM-768 (Kyber) — a mechanism resistant to quantum computers.\n" +
        "The final key combines BOTH. The call is secure as long as EITHER one holds — so even if someone in the future builds a quantum computer and breaks X25519, ML-KEM still protects (resistance to “harvest now, decrypt later” attacks)."
    override val messagesSection = "Messages"
    override val messagesBody = "A PQXDH-style asynchronous handshake (prekeys on the server, so you can message even an offline peer). Each message is encrypted separately with AES-256-GCM using a key from the chain; the ciphertext is bound to the envelope (sender/recipient/id) — moving it elsewhere immediately invalidates it."
    /**
     * ratchetBody has no matching Section title in this object. It is a second body text with no
     * heading of its own next to messagesBody.
     */
    override val ratchetBody = "Message keys run in a chain (each dies after use → leaking one doesn't expose earlier ones), and every back-and-forth exchange performs a Diffie-Hellman step that refreshes the secret. Thanks to this, even after a one-time theft of the session state the chat “heals” itself (post-compromise security) — the same mechanism as in Signal, here with a post-quantum addition."
    override val voiceVideoSection = "Voice and video"
    override val voiceVideoBody = "A separate, ephemeral key for EVERY call (X25519 + ML-KEM-768), different for each direction. Audio and video frames are encrypted with AES-256-GCM and sent over UDP through the relay — which again sees only ciphertext. In groups each participant sends with their own key (sender keys), with a key exchange when the roster changes."
    override val verifySection = "Verifying your peer"
    override val verifyBody = "To rule out a “man-in-the-middle” eavesdropper, compare the security code (SAS) — out loud during a call or the safety number from the verification screen over another trusted channel. A change of your peer's identity key immediately raises a warning."
    override val noDataCollection = "Zalnemex collects no data, has no ads and no analytics."
    override val pqSubtitle = "post-quantum encryption · X25519 + ML-KEM-768"
    /**
     * The registration texts cover the phone prompt, the number field, the invite-code prompt, the
     * code field and the invite-code label. smsCode6 states six digits in the text only.
     */
    override val enterPhonePrompt = "Enter your phone number — it's your identity in Zalnemex."
    override val yourPhoneNumber = "Your phone number"
    override val enterInviteCode = "Enter the invite code from the server administrator"
    override val smsCode6 = "SMS code (6 digits)"
    override val inviteCodeLabel = "Invite code"
    // PIN registration lock ("registration lock") — prompt when registering the
    // number on a new device and the account is PIN-locked.
    override val regLockPinTitle = "Registration lock PIN"
    /**
     * regLockPinPrompt and wrongRegLockPin follow regLockPinTitle and make up the three texts for
     * the PIN step during registration.
     */
    override val regLockPinPrompt =
        "This account has registration lock enabled. Enter the PIN to take over the number on this phone."
    override val wrongRegLockPin = "Wrong registration lock PIN."

    // home screen
    override val homeSubtitle = "private · post-quantum encryption"
    /**
     * connectionOnline uses a filled circle and connectionConnecting a hollow one. presenceOnline
     * further down has exactly the same text as connectionOnline but is a separate property.
     */
    override val connectionOnline = "● online"
    override val connectionConnecting = "○ connecting…"
    override val searchHint = "🔎 Search: contact or number"
    override val videoCallNeedsCamera = "A video call requires camera permission."
    override val noResults = "No results"
    override val fromPhoneBook = "From your phone book"
    override val groups = "Groups"
    override val joinByCodeShort = "🔗 join"
    override val newGroupShort = "+ new"
    override val noGroups = "no groups"
    override val noMessages = "no messages"
    override val contacts = "Contacts"
    override val archivedLabel = "archived"
    override val newGroup = "New group"
    override val groupName = "Group name"
    override val selectMembers = "Select members:"
    /**
     * removeLower and addLower are lowercase verbs, unlike the capitalised button labels
     * elsewhere.
     */
    override val removeLower = "remove"
    override val addLower = "add"
    override val createGroup = "Create group"
    override val groupSettings = "Group settings"
    override val changeName = "✎ Change"
    override val inviteToGroup = "Invite to group"
    override val inviteShareCode = "🔗 Invite (share code)"
    /**
     * youSuffix starts with a space, so it can be appended straight after a name, for example
     * "Anna" + youSuffix gives "Anna (You)".
     */
    override val youSuffix = " (You)"
    override val addParticipant = "➕ Add participant"
    override val leaveGroup = "🚪 Leave group"
    override val renameGroup = "Rename group"
    override val addParticipants = "Add participants"
    override val allContactsInGroup = "All your contacts are already in the group."
    override val joinGroup = "Join a group"
    /**
     * joinByCodeInfo explains in the text that joining needs approval by a group member.
     */
    override val joinByCodeInfo = "Paste the invite code you received from a group member. We'll send a join request — a group member approves the addition."
    override val inviteCodePlaceholder = "invite code"
    override val invalidInviteCode = "Invalid invite code."
    override val sendRequest = "Send request"
    override val groupLower = "group"

    // groups
    override val videoConfNeedsCamera = "A video conference requires camera permission."
    /**
     * The group labels mix plain words with emoji-prefixed status lines. groupCallIncoming is
     * lowercase, like the other inline call statuses.
     */
    override val approve = "Approve"
    override val groupCallOngoing = "🟢 Group call in progress"
    override val groupMessagePlaceholder = "Message… (@)"
    override val groupCallIncoming = "👥 group call"
    override val addToCall = "Add to call"
    override val allMembersInCall = "All group members are already in the call."
    override val callToInvite = "Call to have them join the conference:"
    override val waitingForVideo = "Waiting for video…"

    // chat
    override val you = "You"
    /**
     * you has no trailing colon, unlike youPrefix. typing is a lowercase fragment ending in an
     * ellipsis character.
     */
    override val typing = "typing…"
    override val editingLabel = "✏ Editing"
    override val messagePlaceholder = "Type a message…"

    // peer verification
    override val verificationTitle = "Verification"
    /**
     * The verified and unverified statuses differ by their lock glyph as well as their word.
     */
    override val verifiedStatus = "🔒 verified"
    override val unverifiedStatus = "🔓 unverified"
    override val verifyInstructions = "Compare the safety number below with your peer — out loud during a call or over another trusted channel. It must be IDENTICAL on both sides. A match rules out a “man-in-the-middle” eavesdropper; a change of your peer's identity key immediately raises a warning."
    override val safetyNumber = "Safety number"
    override val markVerified = "We compared — mark as verified"
    override val unverifyBtn = "Undo verification"
    /**
     * safetyNumberPending says in the text that the peer's key is needed before a number can be
     * shown. Nothing here checks for that key.
     */
    override val safetyNumberPending = "The number will appear after the first message exchange (the peer's key is needed)."

    // presence and dates
    override val presenceOnline = "● online"
    override val presenceBusy = "● in a call"
    /**
     * lastSeenRecently and lastSeenMomentAgo are fragments meant to be passed into lastSeenLine,
     * which adds the "last seen " prefix.
     */
    override val lastSeenRecently = "recently"
    override val lastSeenMomentAgo = "a moment ago"
    /**
     * dayToday and dayYesterday are capitalised like the month names that dayDate produces.
     */
    override val dayToday = "Today"
    override val dayYesterday = "Yesterday"
    /** Month names used by [dayDate], indexed from 0. */
    private val enMonths = listOf(
        "January", "February", "March", "April", "May", "June", "July", "August",
        "September", "October", "November", "December",
    )

    // conversation context menu
    override val pin = "📌 Pin"
    /**
     * Each chat-list action comes as a toggle pair. muteConv is a property separate from the
     * call-screen mute, although both read "Mute".
     */
    override val unpin = "📌 Unpin"
    override val muteConv = "🔇 Mute"
    override val unmuteNotifications = "🔔 Notifications"
    override val archive = "🗄 Archive"
    override val unarchive = "🗄 Unarchive"

    // ---- dynamic (parameterised) ----

    override fun incomingCallTitle(who: String) = "$who is calling"
    /**
     * A missed call uses "Cancelled" if outgoing, otherwise "Missed", and leaves out the duration.
     * For a voice call that was not missed, outgoing, with 125 seconds, the template becomes "📞
     * Voice call ↗ · %d:%02d" and formats to "📞 Voice call ↗ · 2:05". Minutes are not capped, so
     * 3725 seconds gives "62:05".
     */
    override fun callLog(video: Boolean, outgoing: Boolean, missed: Boolean, durationSec: Int): String =
        if (missed) "📵 ${if (outgoing) "Cancelled" else "Missed"} ${if (video) "video" else "voice"} call"
        else "${if (video) "🎥" else "📞"} ${if (video) "Video" else "Voice"} call ${if (outgoing) "↗" else "↙"} · %d:%02d".format(durationSec / 60, durationSec % 60)
    override fun attachFile(name: String) = "📎 $name"
    /**
     * msg is nullable and is inserted as is, so a null argument produces the literal word null
     * after the colon. The same applies to the other failure texts that take msg: String?.
     */
    override fun groupCallStartFailed(msg: String?) = "Couldn't start the group call: $msg"
    override fun callJoinFailed(msg: String?) = "Couldn't join the call: $msg"
    /**
     * The group name is wrapped in typographic quotes, while the join-request preview and row
     * texts leave names unquoted.
     */
    override fun joinRequestSent(name: String) = "Join request sent to “$name”."
    override fun joinRequestPreview(who: String) = "$who wants to join the group"
    override fun joinRejected(name: String) = "Your request to join “$name” was declined."
    override fun groupSendFailed(who: String) = "Message didn't reach: $who"
    override fun addToCallFailed(who: String) = "Couldn't invite $who to the call."
    override fun peerOffline(peer: String) = "$peer is offline — can't get through."
    override fun peerRejected(peer: String) = "$peer declined the call."
    override fun peerNotFound(peer: String) = "User $peer not found on Zalnemex (no account)."
    override fun callFailed(msg: String?) = "Couldn't place the call: $msg"
    override fun answerFailed(msg: String?) = "Couldn't answer the call: $msg"
    /**
     * The three key-change warnings share the same opening. The long form asks both sides to
     * verify, the short form stops after the fact, and the resend form asks the user to resend in
     * the chat.
     */
    override fun keyChangedWarn(who: String) =
        "WARNING: $who has a NEW identity key. Verify each other before trusting this chat."
    override fun keyChangedShort(who: String) = "WARNING: $who has a NEW identity key."
    override fun keyChangedResend(who: String) =
        "WARNING: $who has a NEW identity key. Open the chat and resend to accept."
    /**
     * scannedKeyMismatch takes a phone number rather than a display name, unlike the key-change
     * warnings above.
     */
    override fun scannedKeyMismatch(phone: String) =
        "WARNING: the scanned key for $phone does NOT match the stored one — possible MITM."
    override fun saveFailed(msg: String?) = "Couldn't save: $msg"
    /**
     * The confirmation text has two lines: the question with the name, then the call type and the
     * encryption note after "\n".
     */
    override fun callConfirmText(name: String, video: Boolean) =
        "Call $name?\n${if (video) "Video" else "Voice"} call — E2E encrypted."
    override fun sasCode(code: String) = "🔒 code: $code"
    /**
     * attachVoiceDur takes a duration that is already formatted and places it after the
     * voice-message label.
     */
    override fun attachVoiceDur(dur: String) = "🎤 Voice message $dur"
    /**
     * n is inserted as is, with the same wording for every count.
     */
    override fun sendNFiles(n: Int) = "Send $n files?"
    override fun newVersion(v: String) = "New Zalnemex version: $v"
    override fun errorPrefix(msg: String) = "Error: $msg"
    override fun versionBy(v: String) = "version $v  ·  by ExampleDev"
    /**
     * otpSentTo repeats the six-digit length in the text. The phone number appears exactly as
     * passed in.
     */
    override fun otpSentTo(phone: String) =
        "We sent an SMS with a code to $phone — enter the 6-digit code below"
    override fun writeTo(n: String) = "💬 Message $n"
    /**
     * archiveLabel takes the arrow glyph from the caller, so the arrow's direction is decided by
     * the caller, not here.
     */
    override fun archiveLabel(count: Int, arrow: String) = "🗄 Archive ($count) $arrow"
    /**
     * The code follows a blank line ("\n\n"), so it sits alone at the end of the shared message
     * and can be copied on its own.
     */
    override fun groupInviteMessage(name: String, code: String) =
        "Join the group “$name” in Zalnemex — paste this code in the app (Groups → 🔗 join):\n\n$code"
    override fun participants(n: Int) = "Participants ($n)"
    override fun joinRequestRow(who: String) = "➕ $who wants to join"
    override fun groupCallSpeaking(speakers: Int) = "👥 group call · speaking now: $speakers"
    /**
     * The last-seen functions build up in layers. For example, lastSeenLine(lastSeenMinutesAgo(5))
     * gives "last seen 5 min ago", and lastSeenLine(lastSeenTodayAt("09:30")) gives "last seen
     * today at 09:30".
     */
    override fun lastSeenLine(text: String) = "last seen $text"
    /**
     * The minute count is a Long and is printed without units conversion.
     */
    override fun lastSeenMinutesAgo(min: Long) = "$min min ago"
    override fun lastSeenTodayAt(hm: String) = "today at $hm"
    override fun lastSeenYesterdayAt(hm: String) = "yesterday at $hm"
    /**
     * monthIndex0 indexes enMonths directly, so it must be 0 to 11 or the list lookup throws
     * IndexOutOfBoundsException. For example, dayDate(3, 0, null) gives "January 3". A non-null
     * year adds a comma, a space and the year number after the day.
     */
    override fun dayDate(day: Int, monthIndex0: Int, year: Int?) =
        enMonths[monthIndex0] + " $day" + (if (year != null) ", $year" else "")
}
