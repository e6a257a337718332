package pl.zalnemex.app

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Emoji offered as reactions in the message menu. */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** 1:1 chat with [peer]: messages, typing state, call controls and the composer. */
@Composable
fun ChatScreen(peer: String, onBack: () -> Unit, onVerify: (String) -> Unit) {
    val s = AppCore.str()
    // A peer with no messages yet gets an empty list, so the screen renders before the first
    // message.
    val msgs = AppCore.messages.collectAsState().value[peer].orEmpty()
    val typing by AppCore.typingPeer.collectAsState()
    val incoming by AppCore.incomingCall.collectAsState()
    val outgoing by AppCore.outgoingCall.collectAsState()
    val active by AppCore.activeCall.collectAsState()
    val speaker by AppCore.speakerOn.collectAsState()
    val mic by AppCore.micMuted.collectAsState()
    val cam by AppCore.localCameraOn.collectAsState()
    val presence by AppCore.presence.collectAsState()
    // Only the chat on screen (resumed) is marked read, also when a message comes; a reconnect marks it read again.
    LifecycleResumeEffect(peer, msgs.size) {
        AppCore.visibleChat = peer
        AppCore.markConversationOpened(peer)
        AppCore.markChatRead(peer)
        // The chat stops counting as visible as soon as the screen pauses or leaves, not only when
        // it is removed.
        onPauseOrDispose { AppCore.visibleChat = null }
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(s.backArrow) }
            Text(AppCore.contactName(peer) ?: peer, Modifier.weight(1f))
            TextButton(onClick = { onVerify(peer) }) { Text(s.verificationTitle) }
        }
        presenceText(s, presence[peer])?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // This local copy lets the null check smart-cast, which a delegated property can't do.
            val inc = incoming
            // Branch order matters. An incoming call from this peer wins over everything else. The
            // start buttons appear only when there is no call at all, so a call with another peer
            // hides them here.
            when {
                inc != null && inc.from == peer -> {
                    Text(if (inc.offer.video) s.incomingVideoLabel else s.incomingCallLabel)
                    AnswerButtons(inc.offer.video)
                    TextButton(onClick = { AppCore.rejectCall() }) { Text(s.callDecline) }
                }
                outgoing == peer -> {
                    Text(s.calling)
                    TextButton(onClick = { AppCore.cancelOutgoingCall() }) { Text(s.cancel) }
                }
                active?.peer == peer -> {
                    TextButton(onClick = { AppCore.endCall() }) { Text(s.callHangup) }
                    OnOffButton(s.audioSpeaker, speaker) { AppCore.toggleSpeaker() }
                    OnOffButton(s.mute, mic) { AppCore.toggleMute() }
                    OnOffButton(s.camera, cam) { AppCore.toggleCamera() }
                }
                active == null && outgoing == null -> {
                    // A voice call passes only audio. The video call below adds video on top of
                    // audio.
                    TextButton(onClick = { AppCore.startCall(peer, audio = true) }) { Text(s.callButtonVoice) }
                    TextButton(onClick = { AppCore.startCall(peer, audio = true, video = true) }) { Text(s.callButtonVideo) }
                }
            }
            TtlButton(peer)
            FontScaleButtons()
        }
        // Video shows only for a call with this peer, not for a call with someone else.
        if (active?.peer == peer) CallVideo()
        if (typing == peer) Text(s.typing, style = MaterialTheme.typography.bodySmall)
        ChatBody(peer, false, msgs, Modifier.weight(1f))
    }
}

/** A call control; a check mark shows while [on]. */
@Composable
internal fun OnOffButton(label: String, on: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label)
        if (on) Text(" ✓")
    }
}

/** The disappearing-messages choice of [convId]. */
@Composable
internal fun TtlButton(convId: String) {
    val s = AppCore.str()
    // The values are seconds: 300 = 5 min, 3600 = 1 h, 86400 = 1 day, 604800 = 1 week. 0 turns the
    // timer off.
    val opts = listOf(0 to s.ttlOff, 300 to s.ttl5min, 3600 to s.ttl1hour, 86400 to s.ttl1day, 604800 to s.ttl1week)
    // Keyed by conversation so switching chats reloads the stored value. A tap updates it locally
    // without re-reading.
    var ttl by remember(convId) { mutableIntStateOf(AppCore.conversationTtl(convId)) }
    var open by remember { mutableStateOf(false) }
    // A stored value not in the list shows as raw seconds, e.g. 120 shows "⏱ 120s".
    TextButton(onClick = { open = !open }) { Text("⏱ " + (opts.firstOrNull { it.first == ttl }?.second ?: "${ttl}s")) }
    // While open, the choices are laid out inline in the same row. Picking one saves it and closes
    // the list.
    if (open) opts.forEach { (sec, label) ->
        TextButton(onClick = { AppCore.setConversationTtl(convId, sec); ttl = sec; open = false }) { Text(label) }
    }
}

/** − and + step the size of the message texts. */
@Composable
internal fun FontScaleButtons() {
    // Each tap steps 0.1 from the current value, e.g. 1.0 goes to 0.9 with − or to 1.1 with +.
    TextButton(onClick = { AppCore.setChatFontScale(AppCore.chatFontScale.value - 0.1f) }) { Text("−") }
    TextButton(onClick = { AppCore.setChatFontScale(AppCore.chatFontScale.value + 0.1f) }) { Text("+") }
}

/**
 * Messages of a 1:1 chat or a group ([isGroup]) with the long-press menu shown under the pressed
 * message, the forward picker and the composer.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatBody(convId: String, isGroup: Boolean, msgs: List<ChatMsg>, modifier: Modifier) {
    val s = AppCore.str()
    val small = MaterialTheme.typography.bodySmall
    val body = MaterialTheme.typography.bodyLarge
    val fontScale by AppCore.chatFontScale.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloading by AppCore.downloading.collectAsState()
    val contacts by AppCore.contacts.collectAsState()
    // The draft and the reply, edit, menu and forward states below are keyed by conversation.
    // Opening another chat starts them fresh.
    var input by remember(convId) { mutableStateOf("") }
    var replyTo by remember(convId) { mutableStateOf<ChatMsg?>(null) }
    var editing by remember(convId) { mutableStateOf<ChatMsg?>(null) }
    // Holds the id of the one message whose menu is open, so at most one menu shows at a time.
    var menuFor by remember(convId) { mutableStateOf<String?>(null) }
    var forwarding by remember(convId) { mutableStateOf<AttachInfo?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            val cr = ctx.contentResolver
            // If the content can't be opened, nothing is sent.
            val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
            // An unknown type falls back to the generic binary type.
            val mime = cr.getType(uri) ?: "application/octet-stream"
            // No row, or a null name, falls back to the default file name.
            val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: s.defaultFileName
            if (isGroup) AppCore.sendGroupAttachment(convId, bytes, mime, name)
            else AppCore.sendAttachment(convId, bytes, mime, name)
        }
    }
    LazyColumn(modifier.fillMaxWidth()) {
        items(msgs) { m ->
            val att = m.attachment
            Column(
                Modifier.fillMaxWidth().combinedClickable(
                    onClick = {
                        if (att?.localPath != null) openAttachment(ctx, att)
                        else if (att != null) AppCore.downloadAttachment(convId, m.id, isGroup)
                    },
                    onLongClick = { menuFor = if (menuFor == m.id) null else m.id },
                ).padding(vertical = 4.dp),
                horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start,
            ) {
                // The quote shows only while the original message is still in this list.
                m.replyToId?.let { q -> msgs.firstOrNull { it.id == q }?.let { Text("↩ " + it.text, style = small, maxLines = 1) } }
                Text(
                    when {
                        m.deleted -> s.messageDeleted
                        m.call != null -> m.call.label()
                        att != null && m.text.isEmpty() -> AppCore.attachLabel(att)
                        else -> m.text
                    },
                    fontSize = body.fontSize * fontScale, lineHeight = body.lineHeight * fontScale,
                )
                if (att != null) {
                    Text(when { att.localPath != null -> s.openLabel; m.id in downloading -> s.downloadingHint; else -> s.download }, style = small)
                }
                // Reactions are joined into one string. The status mark shows only on own non-call
                // messages, and the worst state wins: failed, read, delivered, pending, then sent.
                val marks = listOfNotNull(
                    m.reactions.values.joinToString("").ifEmpty { null },
                    s.edited.takeIf { m.edited },
                    "⭐".takeIf { m.starred },
                    when { m.failed -> "⚠"; m.read -> "🔵"; m.delivered -> "✔✔"; m.pending -> "🕓"; else -> "✔" }
                        .takeIf { m.fromMe && m.call == null },
                )
                if (marks.isNotEmpty()) Text(marks.joinToString(" "), style = small)
                // The menu is shown only for a message that has an id, since every action below
                // addresses it by id.
                if (menuFor == m.id && m.id.isNotEmpty()) {
                    // Reply and edit exclude each other: choosing one clears the other.
                    TextButton(onClick = { replyTo = m; editing = null; menuFor = null }) { Text(s.reply) }
                    // Reactions are offered only in 1:1 chats.
                    if (!isGroup) Row {
                        REACTIONS.forEach { e ->
                            TextButton(onClick = { AppCore.sendReaction(convId, m.id, e); menuFor = null }) { Text(e) }
                        }
                    }
                    // Only own, undeleted, plain-text messages in a 1:1 chat can be edited.
                    if (!isGroup && m.fromMe && !m.deleted && att == null && m.call == null) {
                        // The composer is pre-filled with the old text, and Send replaces it.
                        TextButton(onClick = { editing = m; replyTo = null; input = m.text; menuFor = null }) { Text(s.edit) }
                    }
                    // Deleting for everyone is limited to own messages in 1:1 chats. Deleting for
                    // me (below) is offered for any message.
                    if (!isGroup && m.fromMe && !m.deleted) {
                        TextButton(onClick = { AppCore.deleteMessage(convId, m.id); menuFor = null }) { Text(s.deleteForAll) }
                    }
                    TextButton(onClick = { AppCore.deleteMessageLocal(convId, m.id, isGroup); menuFor = null }) { Text(s.deleteForMe) }
                    TextButton(onClick = { AppCore.toggleStar(convId, m.id, isGroup); menuFor = null }) {
                        Text(if (m.starred) s.unstar else s.star)
                    }
                    // Only attachments can be forwarded.
                    if (att != null) TextButton(onClick = { forwarding = att; menuFor = null }) { Text(s.forward) }
                }
            }
        }
    }
    // Choosing a contact forwards the attachment and closes the picker. Cancel closes it without
    // sending.
    forwarding?.let { att ->
        Text(s.forwardTo)
        if (contacts.isEmpty()) Text(s.noContacts)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            contacts.forEach { c ->
                TextButton(onClick = { AppCore.forwardAttachment(c, att); forwarding = null }) { Text(AppCore.contactName(c) ?: c) }
            }
            TextButton(onClick = { forwarding = null }) { Text(s.cancel) }
        }
    }
    replyTo?.let { r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("↩ " + r.text, Modifier.weight(1f), style = small, maxLines = 1)
            TextButton(onClick = { replyTo = null }) { Text(s.cancel) }
        }
    }
    if (editing != null) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(s.editingLabel, Modifier.weight(1f), style = small)
        TextButton(onClick = { editing = null; input = "" }) { Text(s.cancel) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { AppCore.suppressLockOnce(); pick.launch("*/*") }) { Text(s.attachFileMenu) }
        OutlinedTextField(
            input,
            { input = it; if (!isGroup) AppCore.sendTyping(convId, it.isNotEmpty()) },
            Modifier.weight(1f),
            placeholder = { Text(if (isGroup) s.groupMessagePlaceholder else s.messagePlaceholder) },
        )
        TextButton(onClick = {
            val t = input.trim()
            if (t.isNotEmpty()) {
                val e = editing
                // An edit takes precedence. Its reply target is always null, because choosing edit
                // clears it.
                when {
                    e != null -> AppCore.editMessage(convId, e.id, t)
                    isGroup -> AppCore.sendGroup(convId, t, replyTo?.id)
                    else -> AppCore.send(convId, t, replyTo?.id)
                }
                // Typing is reset after sending, since no change to empty text has been reported.
                if (!isGroup) AppCore.sendTyping(convId, false)
                input = ""; replyTo = null; editing = null
            }
        }) { Text(s.send) }
    }
}
