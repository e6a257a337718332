/*
 * Records each incoming join request as pending and, when the app is not in the foreground, raises
 * a message notification for it.
 */
package pl.zalnemex.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pl.zalnemex.app.AppCore.MsgNotif
import pl.zalnemex.app.AppCore.appInForeground
import pl.zalnemex.app.AppCore.messageNotifications
import pl.zalnemex.app.AppCore.pendingJoinRequests
import pl.zalnemex.app.AppCore.short_
import pl.zalnemex.app.AppCore.str
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.IncomingJoinRequest

class JoinRequestCollector(private val gm: GroupManager) : FlowCollector<IncomingJoinRequest> {
    override suspend fun emit(value: IncomingJoinRequest) {
        // An earlier request with the same sender and group is removed before appending, so [A/g1,
        // B/g1] plus A/g1 yields [B/g1, A/g1].
        pendingJoinRequests.update { cur -> cur.filter { it.from != value.from || it.groupId != value.groupId } + value }
        // Prefers the name from the local group snapshot, falling back to the request's own name
        // when there is none.
        val gname = gm.snapshot(value.groupId)?.name ?: value.name
        if (!appInForeground)
            messageNotifications.tryEmit(MsgNotif(value.groupId, gname, str().joinRequestPreview(short_(value.from)), true))
    }
}
