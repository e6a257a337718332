package pl.zalnemex.app

/** The texts of the UI; [En] and [Pl] implement it. */
interface Strings {
    val cancel: String
    val ok: String
    val save: String
    val delete: String
    val add: String
    val close: String
    val back: String
    val next: String
    val send: String
    val export: String
    val import_: String
    val join: String
    val yes: String
    val no: String
    val settingsLanguageSection: String
    val settingsLanguageLabel: String
    val languagePolish: String
    val languageEnglish: String
    val notifOngoingChannel: String
    val notifOngoingChannelDesc: String
    val notifCallsChannel: String
    val notifCallsChannelDesc: String
    val notifCallsGroupChannel: String
    val notifCallsGroupChannelDesc: String
    val notifMessagesChannel: String
    val notifMessagesChannelDesc: String
    val notifMessagesGroupChannel: String
    val notifMessagesGroupChannelDesc: String
    val notifConnected: String
    val notifConnecting: String
    val notifCallOngoing: String
    val notifUpdatedTitle: String
    val notifUpdatedText: String
    val callAnswer: String
    val callDecline: String
    val callHangup: String
    val callWaiting: String
    val voiceCallE2EE: String
    val groupCall: String
    val groupDefaultName: String
    val audioSpeaker: String
    val audioEarpiece: String
    val audioBluetooth: String
    val audioHearingAid: String
    val audioWiredHeadset: String
    val audioUsb: String
    val biometricTitle: String
    val biometricSubtitle: String
    val attachPhoto: String
    val attachVoice: String
    val youPrefix: String
    val messageDeleted: String
    val regLockSetFailed: String
    val regLockDisableFailed: String
    val registerFailed: String
    val wrongCode: String
    val fileTooLarge: String
    val forwardPrepFailed: String
    val downloadFailed: String
    val callUnavailableNoServer: String
    val callDropped: String
    val invalidPhone: String
    val statEncryption: String
    val statSas: String
    val statAudioCodec: String
    val statAudioFrames: String
    val statAudioLost: String
    val statAudioRecovered: String
    val statVideoCodec: String
    val statVideoFrames: String
    val statRemoteVideo: String
    val statLocalCamera: String
    val statAudioOut: String
    val statRelay: String
    val statActiveSpeakers: String
    val statVideoSenders: String
    val statOn: String
    val statOff: String
    val statDisabled: String
    val statEarpieceBt: String
    val e2ePqValue: String
    val e2eClassicValue: String
    val e2eGroupValue: String
    val relayNoContentParen: String
    val participant: String
    val callInProgressTapReturn: String
    val minimize: String
    val checkUpdates: String
    val updateUpToDate: String
    val updateCheckFailed: String
    val updateViaPlay: String
    val openLabel: String
    val download: String
    val restore: String
    val enable: String
    val clear: String
    val confirm: String
    val register: String
    val goBack: String
    val backArrow: String
    val cancelArrow: String
    val password: String
    val passwordMin6: String
    val wrongPasswordOrFile: String
    val fileReadFailed: String
    val voiceCallTitle: String
    val videoCallTitle: String
    val callButtonVideo: String
    val callButtonVoice: String
    val calling: String
    val disconnected: String
    val mute: String
    val camera: String
    val endCall: String
    val cameraDenied: String
    val micDenied: String
    val remoteCameraOff: String
    val incomingVideoLabel: String
    val incomingCallLabel: String
    val callWaitingBusy: String
    val incomingVideoStatus: String
    val incomingCallStatus: String
    val answerEndCurrent: String
    val answerWithVideo: String
    val answerAudioOnly: String
    val callStatsTitle: String
    val collectingData: String
    val downloadingHint: String
    val tapToDownloadPhoto: String
    val attachFileMenu: String
    val recordFailed: String
    val sendThisFile: String
    val videoSuffix: String
    val forwardTo: String
    val noContacts: String
    val edited: String
    val reply: String
    val star: String
    val unstar: String
    val forward: String
    val edit: String
    val deleteForMe: String
    val deleteForAll: String
    val ttlOff: String
    val ttl5min: String
    val ttl1hour: String
    val ttl1day: String
    val ttl1week: String
    val defaultFileName: String
    val openChooser: String
    val noAppToOpen: String
    val appLocked: String
    val unlock: String
    val updateAvailable: String
    val updateDownloading: String
    val updateNow: String
    val later: String
    val exportIdentity: String
    val identityBackupPassword: String
    val identityBackupWarn: String
    val noIdentityToExport: String
    val identitySaved: String
    val restoreFromIdentityBackup: String
    val exportChats: String
    val restoreChatsFromBackup: String
    val chatBackupPassword: String
    val chatBackupWarn: String
    val chatBackupMergeInfo: String
    val noHistoryToExport: String
    val historySaved: String
    val chatsRestored: String
    val regLockTitle: String
    val regLockDesc: String
    val setRegLockPin: String
    val regLockPinInfo: String
    val pinMin4: String
    val lockAfterBackground: String
    val lockAfterBackgroundDesc: String
    val lockGraceImmediate: String
    val lockGrace1hour: String
    val clearAllHistoryBtn: String
    val clearAllHistoryTitle: String
    val clearAllHistoryWarn: String
    val channelSettingsFailed: String
    val ringtoneSet: String
    val soundsSection: String
    val soundsBody: String
    val soundMsgPeople: String
    val soundMsgGroups: String
    val ringtonePeople: String
    val ringtoneGroups: String
    val readReceiptsTitle: String
    val readReceiptsDesc: String
    val showStatusTitle: String
    val showStatusDesc: String
    val screenProtectionTitle: String
    val screenProtectionDesc: String
    val appLockTitle: String
    val appLockDesc: String
    val callHistoryTitle: String
    val callHistoryDesc: String
    val tagline: String
    val batterySection: String
    val batteryOk: String
    val batteryWarn: String
    val batteryDisableBtn: String
    val settingsSection: String
    val featuresSection: String
    val featuresBody: String
    val e2eSection: String
    val e2eBody: String
    val atRestSection: String
    val atRestBody: String
    val serverSection: String
    val serverBody: String
    val identitySection: String
    val identityBody: String
    val pqSection: String
    val pqBody: String
    val messagesSection: String
    val messagesBody: String
    val ratchetBody: String
    val voiceVideoSection: String
    val voiceVideoBody: String
    val verifySection: String
    val verifyBody: String
    val noDataCollection: String
    val pqSubtitle: String
    val enterPhonePrompt: String
    val yourPhoneNumber: String
    val enterInviteCode: String
    val smsCode6: String
    val inviteCodeLabel: String
    val regLockPinTitle: String
    val regLockPinPrompt: String
    val wrongRegLockPin: String
    val homeSubtitle: String
    val connectionOnline: String
    val connectionConnecting: String
    val searchHint: String
    val videoCallNeedsCamera: String
    val noResults: String
    val fromPhoneBook: String
    val groups: String
    val joinByCodeShort: String
    val newGroupShort: String
    val noGroups: String
    val noMessages: String
    val contacts: String
    val archivedLabel: String
    val newGroup: String
    val groupName: String
    val selectMembers: String
    val removeLower: String
    val addLower: String
    val createGroup: String
    val groupSettings: String
    val changeName: String
    val inviteToGroup: String
    val inviteShareCode: String
    val youSuffix: String
    val addParticipant: String
    val leaveGroup: String
    val renameGroup: String
    val addParticipants: String
    val allContactsInGroup: String
    val joinGroup: String
    val joinByCodeInfo: String
    val inviteCodePlaceholder: String
    val invalidInviteCode: String
    val sendRequest: String
    val groupLower: String
    val videoConfNeedsCamera: String
    val approve: String
    val groupCallOngoing: String
    val groupMessagePlaceholder: String
    val groupCallIncoming: String
    val addToCall: String
    val allMembersInCall: String
    val callToInvite: String
    val waitingForVideo: String
    val you: String
    val typing: String
    val editingLabel: String
    val messagePlaceholder: String
    val verificationTitle: String
    val verifiedStatus: String
    val unverifiedStatus: String
    val verifyInstructions: String
    val safetyNumber: String
    val markVerified: String
    val unverifyBtn: String
    val safetyNumberPending: String
    val presenceOnline: String
    val presenceBusy: String
    val lastSeenRecently: String
    val lastSeenMomentAgo: String
    val dayToday: String
    val dayYesterday: String
    val pin: String
    val unpin: String
    val muteConv: String
    val unmuteNotifications: String
    val archive: String
    val unarchive: String
    fun incomingCallTitle(who: String): String
    fun callLog(video: Boolean, outgoing: Boolean, missed: Boolean, durationSec: Int): String
    fun attachFile(name: String): String
    fun groupCallStartFailed(msg: String?): String
    fun callJoinFailed(msg: String?): String
    fun joinRequestSent(name: String): String
    fun joinRequestPreview(who: String): String
    fun joinRejected(name: String): String
    fun groupSendFailed(who: String): String
    fun addToCallFailed(who: String): String
    fun peerOffline(peer: String): String
    fun peerRejected(peer: String): String
    fun peerNotFound(peer: String): String
    fun callFailed(msg: String?): String
    fun answerFailed(msg: String?): String
    fun keyChangedWarn(who: String): String
    fun keyChangedShort(who: String): String
    fun keyChangedResend(who: String): String
    fun scannedKeyMismatch(phone: String): String
    fun saveFailed(msg: String?): String
    fun callConfirmText(name: String, video: Boolean): String
    fun sasCode(code: String): String
    fun attachVoiceDur(dur: String): String
    fun sendNFiles(n: Int): String
    fun newVersion(v: String): String
    fun errorPrefix(msg: String): String
    fun versionBy(v: String): String
    fun otpSentTo(phone: String): String
    fun writeTo(n: String): String
    fun archiveLabel(count: Int, arrow: String): String
    fun groupInviteMessage(name: String, code: String): String
    fun participants(n: Int): String
    fun joinRequestRow(who: String): String
    fun groupCallSpeaking(speakers: Int): String
    fun lastSeenLine(text: String): String
    fun lastSeenMinutesAgo(min: Long): String
    fun lastSeenTodayAt(hm: String): String
    fun lastSeenYesterdayAt(hm: String): String
    fun dayDate(day: Int, monthIndex0: Int, year: Int?): String
}

fun stringsFor(l: Lang): Strings = if (l == Lang.EN) En else Pl
