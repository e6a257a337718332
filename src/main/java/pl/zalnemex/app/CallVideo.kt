package pl.zalnemex.app

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** Answer controls of an incoming 1:1 call; a video call can also be answered with audio only. */
@Composable
internal fun AnswerButtons(video: Boolean) {
    val s = AppCore.str()
    if (video) {
        // Both answers turn on audio; only the first also sends video.
        TextButton(onClick = { AppCore.acceptCall(audio = true, video = true) }) { Text(s.answerWithVideo) }
        TextButton(onClick = { AppCore.acceptCall(audio = true, video = false) }) { Text(s.answerAudioOnly) }
    } else {
        TextButton(onClick = { AppCore.acceptCall(audio = true) }) { Text(s.callAnswer) }
    }
}

/** The active 1:1 call's video: the peer's picture, our camera's preview, camera switch and zoom, statistics. */
@Composable
fun CallVideo() {
    val s = AppCore.str()
    val remote by AppCore.remoteVideoOn.collectAsState()
    val aspect by AppCore.remoteVideoAspect.collectAsState()
    val cam by AppCore.localCameraOn.collectAsState()
    val zoom by AppCore.videoZoom.collectAsState()
    // Until the peer's video first comes, our camera waits for it; after that its absence means their camera is off.
    var seen by remember { mutableStateOf(false) }
    // Once true, seen stays true for as long as this composition lives.
    LaunchedEffect(remote) { if (remote) seen = true }
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
        Row {
            // Height comes first: at 200 dp and an aspect of 0.75, the picture is 150 dp wide.
            if (remote) VideoSurface(Modifier.height(200.dp).aspectRatio(aspect, true)) { AppCore.setRemoteVideoSurface(it) }
            else if (cam) Text(if (seen) s.remoteCameraOff else s.waitingForVideo, Modifier.padding(8.dp))
            // Our preview is shown only while our camera is on.
            if (cam) VideoSurface(Modifier.size(90.dp, 120.dp).padding(start = 4.dp)) { AppCore.setLocalVideoSurface(it) }
        }
        CallStats {
            if (cam) {
                TextButton(onClick = { AppCore.switchCameraFacing() }) { Text("🔄") }
                // Zoom steps by 0.5 in either direction.
                TextButton(onClick = { AppCore.setVideoZoom(zoom - 0.5f) }) { Text("🔍−") }
                // The default locale formats it, so 1.5 shows as "1,5×" in Polish.
                Text("%.1f×".format(zoom))
                TextButton(onClick = { AppCore.setVideoZoom(zoom + 0.5f) }) { Text("🔍+") }
            }
        }
    }
}

/** The active group call's video: one picture per member sending video, our camera's preview and switch, statistics. */
@Composable
fun GroupCallVideo() {
    val s = AppCore.str()
    val senders by AppCore.groupVideoSenders.collectAsState()
    val cam by AppCore.groupCameraOn.collectAsState()
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            senders.forEach { id ->
                key(id) {
                    Column(Modifier.padding(end = 4.dp)) {
                        VideoSurface(Modifier.size(120.dp, 160.dp)) { AppCore.setGroupRemoteVideoSurface(id, it) }
                        Text(AppCore.groupVideoLabel(id), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (cam) VideoSurface(Modifier.size(90.dp, 120.dp)) { AppCore.setGroupLocalVideoSurface(it) }
        }
        // Shown only while we send video and no member sends any.
        if (cam && senders.isEmpty()) Text(s.waitingForVideo)
        CallStats {
            if (cam) TextButton(onClick = { AppCore.switchGroupCameraFacing() }) { Text("🔄") }
        }
    }
}

/** A row of [controls] and the title that shows and hides [AppCore.callStatsNerd] under it. */
@Composable
private fun CallStats(controls: @Composable () -> Unit) {
    val s = AppCore.str()
    val rows by AppCore.callStatsNerd.collectAsState()
    // The statistics start collapsed, and the open state is kept only in this composition.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        controls()
        TextButton(onClick = { open = !open }) { Text(s.callStatsTitle) }
    }
    // Each row is a label and its value.
    if (open) rows.forEach { (label, value) ->
        Row {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(value, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A SurfaceView whose surface goes to [onSurface] when created, and null when destroyed. */
@Composable
private fun VideoSurface(modifier: Modifier, onSurface: (Surface?) -> Unit) {
    // The factory runs once per AndroidView, so the callback is registered only once.
    AndroidView({ ctx ->
        SurfaceView(ctx).apply {
            holder.addCallback(object : SurfaceHolder.Callback {
                // Size changes are not forwarded; only creation and destruction reach onSurface.
                override fun surfaceCreated(h: SurfaceHolder) = onSurface(h.surface)
                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                // Null tells the receiver that the surface is gone.
                override fun surfaceDestroyed(h: SurfaceHolder) = onSurface(null)
            })
        }
    }, modifier)
}
