package pl.zalnemex.client

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import pl.zalnemex.protocol.GroupAttachment
import pl.zalnemex.protocol.GroupInfo
import pl.zalnemex.protocol.GroupJoinRejected
import pl.zalnemex.protocol.GroupJoinRequest
import pl.zalnemex.protocol.GroupLeave
import pl.zalnemex.protocol.GroupText
import pl.zalnemex.protocol.ZalnemexMessage

/**
 * Group state + transport. To message a group, the message is fanned out individually to every other member
 * over the 1:1 signal path.
 *
 * Incoming group metadata is applied by revision: a lower [GroupInfo.rev] is ignored, a higher one is taken
 * outright, and at an equal rev the update with the later `updatedAt` wins, ties broken by comparing the
 * group content (name + sorted members).
 */
class GroupManager(
    private val client: ZalnemexClient,
    private val myPhone: String,
    private val store: GroupStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    @Serializable
    private class StoredGroup(val groupId: String, val name: String, val members: List<String>, val rev: Int,
                              val updatedAt: Long = 0, val admins: List<String> = emptyList())

    @Serializable
    private class Persisted(val groups: List<StoredGroup>)

    @Serializable
    private class InviteBlob(val g: String, val n: String, val i: String)

    private val groupsMap = ConcurrentHashMap<String, StoredGroup>()
    private val seenMsgIds = ConcurrentHashMap.newKeySet<String>()

    private val groupsFlow = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = groupsFlow
    // extraBufferCapacity lets emit proceed without suspending while a slow collector catches up.
    private val incomingFlow = MutableSharedFlow<IncomingGroupText>(extraBufferCapacity = 256)
    val incomingText: SharedFlow<IncomingGroupText> = incomingFlow
    private val incomingAttachFlow = MutableSharedFlow<IncomingGroupAttachment>(extraBufferCapacity = 64)
    val incomingAttachment: SharedFlow<IncomingGroupAttachment> = incomingAttachFlow
    // Join requests and rejections are forwarded for the UI to handle.
    internal val joinReqFlow = MutableSharedFlow<IncomingJoinRequest>(extraBufferCapacity = 16)
    val joinRequests: SharedFlow<IncomingJoinRequest> = joinReqFlow
    internal val joinRejFlow = MutableSharedFlow<IncomingJoinRejected>(extraBufferCapacity = 16)
    val joinRejections: SharedFlow<IncomingJoinRejected> = joinRejFlow

    init {
        val blob = store.load()
        if (blob != null) {
            // A blob that fails to decode throws out of the constructor. Blobs lacking updatedAt
            // or admins decode with 0 and an empty list.
            val persisted = cbor.decodeFromByteArray(Persisted.serializer(), blob)
            persisted.groups.forEach { groupsMap[it.groupId] = it }
        }
        publish()
    }

    /** Collect incoming group signals from the client in [scope]. Non-group signals are ignored here.
     *  Join requests/rejections are forwarded, not applied. */
    fun start(scope: CoroutineScope) {
        // Collection runs until [scope] is cancelled.
        scope.launch {
            client.signals.collect { sig ->
                when (val m = sig.message) {
                    is GroupInfo -> if (isMemberOf(sig.from, m.groupId)) onGroupInfo(m)
                    is GroupText -> onGroupText(sig.from, m)
                    is GroupAttachment -> onGroupAttachment(sig.from, m)
                    is GroupLeave -> onLeave(sig.from, m.groupId)
                    is GroupJoinRequest -> joinReqFlow.emit(IncomingJoinRequest(sig.from, m.groupId, m.name))
                    is GroupJoinRejected -> joinRejFlow.emit(IncomingJoinRejected(m.groupId, m.name))
                    else -> {}
                }
            }
        }
    }

    /** Create a group of `members` plus ourselves, with us as the sole admin, and fan the info out so each
     *  recipient learns the full roster. */
    suspend fun create(name: String, members: List<String>): Group {
        // distinct().sorted() guarantees we are a member, with no duplicates, in a stable order
        // for contentKey.
        val all = (members + myPhone).distinct().sorted()
        val g = StoredGroup(UUID.randomUUID().toString(), name, all, rev = 1, updatedAt = now(), admins = listOf(myPhone))
        groupsMap[g.groupId] = g
        persist()
        broadcastInfo(g)
        return g.toGroup()
    }

    /** Set the group's full content (name + member list + admin list), bump rev, and fan out. Admins not in the
     *  member list are dropped; if none remain while the group had admins, we become the admin. A no-op for a
     *  group we don't hold. */
    suspend fun update(groupId: String, name: String, members: List<String>, admins: List<String>) {
        val old = groupsMap[groupId] ?: return
        val all = (members + myPhone).distinct().sorted()
        var adm = admins.filter { it in all }.distinct().sorted()
        // If old.admins was empty, adm stays empty and the group stays adminless. The filter
        // always keeps myPhone, because all always contains it.
        if (adm.isEmpty() && old.admins.isNotEmpty()) adm = listOf(myPhone).filter { it in all }
        // Each local edit moves to old.rev + 1, so on peers at the old rev it wins outright.
        val updated = StoredGroup(groupId, name, all, old.rev + 1, now(), adm)
        groupsMap[groupId] = updated
        persist()
        // Notify the OLD members too so anyone just removed learns they're out.
        broadcastInfo(updated, recipients = old.members)
    }

    /** Rename the group (rev bump + fan-out). */
    suspend fun rename(groupId: String, name: String) {
        val g = groupsMap[groupId] ?: return
        update(groupId, name, g.members, g.admins)
    }

    /** Add members to the group. */
    suspend fun addMembers(groupId: String, add: List<String>) {
        val g = groupsMap[groupId] ?: return
        update(groupId, g.name, g.members + add, g.admins)
    }

    /** Remove a member (and their admin role) from the group. */
    suspend fun removeMember(groupId: String, phone: String) {
        val g = groupsMap[groupId] ?: return
        update(groupId, g.name, g.members - phone, g.admins - phone)
    }

    /** Grant or revoke admin on a member. A group without admins is treated as having us as admin. */
    suspend fun setAdmin(groupId: String, phone: String, admin: Boolean) {
        val g = groupsMap[groupId] ?: return
        // Example: with admins = [] and admin = true for "X", next becomes [myPhone, "X"], so
        // granting turns the implicit admin into an explicit one.
        val cur = g.admins.ifEmpty { listOf(myPhone) }
        val next = if (admin) (cur + phone).distinct() else (cur - phone)
        update(groupId, g.name, g.members, next)
    }

    /** Ask [inviter] to let us into [groupId]. Best-effort: send failures are ignored. */
    suspend fun requestJoin(inviter: String, groupId: String, name: String) {
        runCatching { client.sendSignal(inviter, GroupJoinRequest(groupId, name)) }
    }

    /** Approve a join request for [phone] (adds them, which fans out the updated roster). */
    suspend fun approveJoin(groupId: String, phone: String) = addMembers(groupId, listOf(phone))

    /** Reject a join request: tell the requester they were denied (best-effort). */
    suspend fun rejectJoin(requester: String, groupId: String, name: String) {
        runCatching { client.sendSignal(requester, GroupJoinRejected(groupId, name)) }
    }

    // ── Invite codes: carry the group id, name, and the inviter's phone so another device can ask to join.

    /** A shareable invite code for [groupId]: base64url(cbor{g,n,i}) where i is us (the inviter). Null if not a
     *  group we hold. */
    fun inviteCode(groupId: String): String? {
        val g = groupsMap[groupId] ?: return null
        val blob = InviteBlob(g.groupId, g.name, myPhone)
        val bytes = cbor.encodeToByteArray(InviteBlob.serializer(), blob)
        // The URL-safe alphabet without padding keeps the code free of '+', '/' and '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /** Parse a group-invite code to (groupId, name, inviter phone), or null if it isn't a valid invite. */
    fun parseInvite(code: String): GroupInviteInfo? {
        return try {
            // trim() tolerates whitespace around a pasted code. The decoder accepts the unpadded
            // form that inviteCode produces.
            val bytes = Base64.getUrlDecoder().decode(code.trim())
            val b = cbor.decodeFromByteArray(InviteBlob.serializer(), bytes)
            GroupInviteInfo(b.g, b.n, b.i)
        } catch (e: Throwable) { null }
    }

    /** Leave a group: drop local state and fan GroupLeave to the other members. */
    suspend fun leave(groupId: String) {
        // The group is removed and persisted before any send, so leaving holds locally even if
        // every GroupLeave fails.
        val g = groupsMap.remove(groupId) ?: return
        persist()
        publish()
        g.members.filter { it != myPhone }.forEach { p ->
            runCatching { client.sendSignal(p, GroupLeave(groupId)) }
        }
    }

    /** Send [text] to a group by fanning it out individually to every other member. Returns the members the
     *  send failed for. Throws [ServerError] when offline. No-op (empty list) for a group we don't hold. */
    @Throws(ServerError::class)
    suspend fun sendText(
        groupId: String,
        text: String,
        msgId: String = UUID.randomUUID().toString(),
        replyToId: String? = null,
        ttlSeconds: Int = 0,
    ): List<String> {
        // The offline check comes before the lookup, so being offline throws even for a group we
        // don't hold.
        if (!client.connected) throw ServerError("offline", "not connected")
        val g = groupsMap[groupId] ?: return emptyList()
        val msg = GroupText(groupId, msgId, text, now(), replyToId, ttlSeconds)
        // Mark our own msgId as seen so an echo of it is not emitted as incoming.
        seenMsgIds.add(msg.msgId)
        return fanOut(g, msg)
    }

    /** Fan an already-uploaded attachment out to the group. Same return and offline semantics as [sendText]. */
    @Throws(ServerError::class)
    suspend fun sendAttachment(
        groupId: String,
        mime: String,
        name: String,
        size: Long,
        blobId: String,
        token: String,
        key: ByteArray,
        thumb: ByteArray,
        durationMs: Int,
        msgId: String = UUID.randomUUID().toString(),
        replyToId: String? = null,
        ttlSeconds: Int = 0,
    ): List<String> {
        if (!client.connected) throw ServerError("offline", "not connected")
        val g = groupsMap[groupId] ?: return emptyList()
        val msg = GroupAttachment(groupId, msgId, mime, name, size, blobId, token, key, now(), thumb, durationMs, replyToId, ttlSeconds)
        // Mark our own msgId as seen (mirrors sendText).
        seenMsgIds.add(msg.msgId)
        return fanOut(g, msg)
    }

    fun snapshot(groupId: String): Group? = groupsMap[groupId]?.toGroup()

    // ── Incoming ──

    /** Apply incoming group metadata; stale or losing updates are ignored. */
    internal fun onGroupInfo(info: GroupInfo) {
        val old = groupsMap[info.groupId]
        if (old != null) {
            if (info.rev < old.rev) return // stale update — ignore
            if (info.rev == old.rev) {
                // Equal revs: apply only if the incoming update is newer, or equally new with a strictly
                // greater content key, so every node converges on the same winner.
                val isWinner = info.updatedAt > old.updatedAt ||
                    (info.updatedAt == old.updatedAt && contentKey(info.name, info.members).compareTo(contentKey(old.name, old.members)) > 0)
                if (!isWinner) return
            }
            // info.rev > old.rev ⇒ a newer roster — fall through and apply it.
        }
        if (info.members.contains(myPhone)) {
            // Members are sorted on the way in to match the sorted rosters built locally; admins
            // are stored as received.
            val incoming = StoredGroup(info.groupId, info.name, info.members.sorted(), info.rev, info.updatedAt, info.admins)
            groupsMap[info.groupId] = incoming
        } else {
            // A roster that no longer includes us → we were removed from the group.
            groupsMap.remove(info.groupId)
        }
        persist()
    }

    /** Whether [from] may send metadata for [groupId]: any sender for a group we don't hold yet, otherwise only a
     *  current member of our roster copy. */
    private fun isMemberOf(from: String, groupId: String): Boolean {
        // An unknown group passes, so anyone can introduce a group to us; onGroupInfo then keeps
        // it only if the roster lists us.
        val g = groupsMap[groupId] ?: return true
        return from in g.members
    }

    /** Deterministic content ordering for the equal-rev reconcile: "name\u0000members" (members sorted and joined). */
    private fun contentKey(name: String, members: List<String>): String =
        "$name\u0000${members.sorted().joinToString(",")}"

    /** Record + forward an inbound group text. */
    internal suspend fun onGroupText(from: String, msg: GroupText) {
        // Only a current member of a group we hold may post in it, as with group metadata.
        if (groupsMap[msg.groupId]?.members?.contains(from) != true) return
        // add returns false when the id is already present, so a redelivery or the echo of our own
        // send is dropped. The membership check runs first, so a rejected message never marks its
        // id as seen.
        if (!seenMsgIds.add(msg.msgId)) return
        // With no collector, emit returns at once and the value is lost; with a slow collector it
        // suspends once the 256 extra slots are full.
        incomingFlow.emit(IncomingGroupText(msg.groupId, from, msg.text, msg.sentAt, msg.msgId, msg.replyToId, msg.ttlSeconds))
    }

    /** Record + forward an inbound group attachment. */
    internal suspend fun onGroupAttachment(from: String, msg: GroupAttachment) {
        if (groupsMap[msg.groupId]?.members?.contains(from) != true) return
        if (!seenMsgIds.add(msg.msgId)) return
        incomingAttachFlow.emit(IncomingGroupAttachment(msg.groupId, from, msg.msgId, msg.mime, msg.name, msg.size, msg.blobId, msg.token, msg.key, msg.sentAt, msg.thumb, msg.durationMs, msg.replyToId, msg.ttlSeconds))
    }

    /** Drop a leaving member from our roster copy. */
    internal fun onLeave(from: String, groupId: String) {
        val g = groupsMap[groupId] ?: return
        // rev and updatedAt are kept, so this local edit is not a new revision and is not fanned
        // out.
        val updated = g.copy(members = g.members.filter { it != from })
        groupsMap[groupId] = updated
        persist()
    }

    // ── helpers ──

    private suspend fun broadcastInfo(g: StoredGroup, recipients: List<String> = emptyList()) {
        // Publishing comes before the sends, so the UI reflects the change without waiting on the
        // network.
        publish()
        val info = GroupInfo(g.groupId, g.name, g.members, g.rev, g.updatedAt, g.admins, myPhone)
        // (the current members ∪ any extra, e.g. just-removed members, so they also learn they're out)
        val targets = (g.members + recipients).distinct().filter { it != myPhone }
        targets.forEach { p ->
            // Best-effort: a failed send to one recipient is ignored.
            runCatching { client.sendSignal(p, info) }
        }
    }

    /** A copy with [members] replaced; admins are kept only if still members. */
    private fun StoredGroup.copy(members: List<String>) =
        StoredGroup(groupId, name, members, rev, updatedAt, admins.filter { it in members })

    /** Send [msg] to each other member over the 1:1 path. A failed send is recorded and the fan-out goes on,
     *  unless the client is disconnected, which aborts with an offline [ServerError]. Returns the members the
     *  send failed for. */
    private suspend fun fanOut(g: StoredGroup, msg: ZalnemexMessage): List<String> {
        val unreached = mutableListOf<String>()
        // The member list is taken once here, so roster changes during the fan-out do not affect
        // this message.
        for (p in g.members.filter { it != myPhone }) {
            try {
                client.sendSignal(p, msg)
            } catch (e: Exception) {
                // Connectivity is checked only after a failure. When it is lost, the remaining
                // members are not tried, and sends that already succeeded stay sent.
                if (!client.connected) throw ServerError("offline", "disconnected mid fan-out")
                unreached += p
            }
        }
        return unreached
    }

    private fun StoredGroup.toGroup() = Group(groupId, name, members, rev, admins)

    private fun persist() {
        // The whole map is rewritten on every change, and each save also republishes.
        val blob = cbor.encodeToByteArray(Persisted.serializer(), Persisted(groupsMap.values.toList()))
        store.save(blob)
        publish()
    }

    private fun publish() {
        // Sorted by name for display; groups with equal names keep map iteration order.
        groupsFlow.value = groupsMap.values.map { it.toGroup() }.sortedBy { it.name }
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets blobs and invites carrying extra fields still decode.
         */
        private val cbor = Cbor { ignoreUnknownKeys = true }
    }
}
