package pl.zalnemex.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

/** Chat of the group [groupId] with its group-call controls. */
@Composable
fun GroupChatScreen(groupId: String, onBack: () -> Unit, onSettings: (String) -> Unit) {
    val s = AppCore.str()
    // A group with no messages yet renders with an empty list.
    val msgs = AppCore.groupMessages.collectAsState().value[groupId].orEmpty()
    val groups by AppCore.groups.collectAsState()
    val incoming by AppCore.incomingGroupCall.collectAsState()
    val active by AppCore.activeGroupCall.collectAsState()
    val ongoing by AppCore.ongoingGroupCalls.collectAsState()
    val cam by AppCore.groupCameraOn.collectAsState()
    // Toggles the picker for adding members to the running call.
    var adding by remember { mutableStateOf(false) }
    // Only the group chat on screen (resumed) is marked opened, also when a message comes.
    LifecycleResumeEffect(groupId, msgs.size) {
        AppCore.visibleChat = groupId
        AppCore.markConversationOpened(groupId)
        onPauseOrDispose { AppCore.visibleChat = null }
    }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(s.backArrow) }
            // A group missing from the list falls back to the default name.
            Text(groups.firstOrNull { it.groupId == groupId }?.name ?: s.groupDefaultName, Modifier.weight(1f))
            TextButton(onClick = { onSettings(groupId) }) { Text(s.groupSettings) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Local copies let the null checks smart-cast, which delegated properties can't do.
            val inc = incoming
            val call = active
            // Branch order matters. A call running in another group leaves call non-null, so
            // neither the join nor the start buttons show here.
            when {
                inc != null && inc.groupId == groupId -> {
                    Text(s.groupCallIncoming)
                    TextButton(onClick = { AppCore.acceptGroupCall() }) { Text(s.callAnswer) }
                    TextButton(onClick = { AppCore.rejectGroupCall() }) { Text(s.callDecline) }
                }
                call != null && call.groupId == groupId -> {
                    TextButton(onClick = { AppCore.endGroupCall() }) { Text(s.callHangup) }
                    OnOffButton(s.camera, cam) { AppCore.toggleGroupCamera() }
                    TextButton(onClick = { adding = !adding }) { Text(s.addToCall) }
                }
                // Join is offered only when you are in no group call.
                call == null && groupId in ongoing -> {
                    Text(s.groupCallOngoing)
                    TextButton(onClick = { AppCore.joinOngoingGroupCall(groupId) }) { Text(s.join) }
                }
                call == null -> {
                    TextButton(onClick = { AppCore.startGroupCall(groupId) }) { Text(s.callButtonVoice) }
                    TextButton(onClick = { AppCore.startGroupCall(groupId, withVideo = true) }) { Text(s.callButtonVideo) }
                }
            }
            TtlButton(groupId)
            FontScaleButtons()
        }
        if (active?.groupId == groupId) GroupCallVideo()
        // The picker needs both the toggle and a running call in this group. If the call ends, the
        // picker hides even though adding stays true.
        if (adding && active?.groupId == groupId) {
            // The candidates are recomputed on every recomposition.
            val candidates = AppCore.groupCallCandidates()
            if (candidates.isEmpty()) Text(s.allMembersInCall)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                candidates.forEach { p ->
                    TextButton(onClick = { AppCore.addToGroupCall(p); adding = false }) { Text(AppCore.contactName(p) ?: p) }
                }
            }
        }
        ChatBody(groupId, true, msgs, Modifier.weight(1f))
    }
}
