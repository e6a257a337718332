package pl.zalnemex.app

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.zalnemex.client.ActiveGroupCall
import pl.zalnemex.client.GroupManager
import pl.zalnemex.client.IncomingGroupCall
import pl.zalnemex.client.IncomingJoinRequest
import pl.zalnemex.client.ZalnemexClient
import pl.zalnemex.crypto.BlobCrypto

object AppCore {

    lateinit var scope: CoroutineScope

    var client: ZalnemexClient? = null
    var groupManager: GroupManager? = null

    private lateinit var pendingJoinRequests: MutableStateFlow<List<IncomingJoinRequest>>

    private lateinit var incomingGroupCall: MutableStateFlow<IncomingGroupCall?>

    private lateinit var activeGroupCall: MutableStateFlow<ActiveGroupCall?>

    private lateinit var ongoingGroupCalls: MutableStateFlow<Map<String, OngoingGroupCall>>

    private lateinit var saveCallHistory: MutableStateFlow<Boolean>

    /** Attachments cache directory. */
    lateinit var attachmentsDir: File

    private lateinit var downloading: MutableStateFlow<Set<String>>

    fun addGroupMembers(groupId: String, members: List<String>) {
        scope.launch { addGroupMembersWork(groupId, members) }
    }

    fun removeGroupMember(groupId: String, phone: String) {
        scope.launch { removeGroupMemberWork(groupId, phone) }
    }

    fun setGroupAdmin(groupId: String, phone: String, admin: Boolean) {
        scope.launch { setGroupAdminWork(groupId, phone, admin) }
    }

    fun groupInviteCode(groupId: String): String? = groupManager?.inviteCode(groupId)

    fun joinGroupByCode(code: String): Boolean {
        val gm = groupManager ?: return false
        val info = gm.parseInvite(code) ?: return false
        scope.launch { joinGroupByCodeWork(info) }
        // Returning true only means the code parsed and the request was queued; the join itself is
        // not confirmed yet.
        alert.value = str().joinRequestSent(info.name)
        return true
    }

    fun approveJoinRequest(req: IncomingJoinRequest) {
        // The request is dropped from the pending list before the network work runs, so the prompt
        // disappears at once whatever the outcome; a request matches on sender and group together.
        pendingJoinRequests.update { list ->
            list.filterNot { it.from == req.from && it.groupId == req.groupId }
        }
        scope.launch { approveJoinRequestWork(req) }
    }

    fun rejectJoinRequest(req: IncomingJoinRequest) {
        pendingJoinRequests.update { list ->
            list.filterNot { it.from == req.from && it.groupId == req.groupId }
        }
        scope.launch { rejectJoinRequestWork(req) }
    }

    internal fun attachLabel(a: AttachInfo): String = when {
        a.isImage -> str().attachPhoto
        a.isAudio -> str().attachVoice
        else -> str().attachFile(a.name)
    }

    private fun mapFor(isGroup: Boolean) = if (isGroup) groupMessages else messages

    private fun persistFor(isGroup: Boolean) {
        if (isGroup) persistGroupMessages() else persistMessages()
    }

    /** Replaces one message of [convId] (1:1 peer or groupId) then persists. */
    internal fun updateChatMsg(
        convId: String, id: String, isGroup: Boolean,
        transform: (ChatMsg) -> ChatMsg,
    ) {
        mapFor(isGroup).update { m ->
            m[convId]?.let { list -> m + (convId to list.map { if (it.id == id) transform(it) else it }) } ?: m
        }
        persistFor(isGroup)
    }

    internal fun updateAttachment(convId: String, id: String, isGroup: Boolean, transform: (AttachInfo) -> AttachInfo) =
        updateChatMsg(convId, id, isGroup) { it.attachment?.let { a -> it.copy(attachment = transform(a)) } ?: it }

    /** Caches raw bytes in the attachments directory, returns the absolute path. */
    internal fun cacheAttachment(name: String, bytes: ByteArray): String {
        // Characters outside A-Z, a-z, 0-9, '.', '_', '-' become '_', and only the last 48 are
        // kept so the extension survives; e.g. "my photo.jpg" becomes "my_photo.jpg".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(48).ifBlank { "plik" }
        // The millisecond prefix keeps two caches of the same name from overwriting each other,
        // unless both land in the same millisecond.
        val f = File(attachmentsDir, "${System.currentTimeMillis()}_$safe")
        f.writeBytes(bytes)
        return f.absolutePath
    }

    /** Encrypts with [key] and uploads a fresh blob; returns (blobId, token). */
    internal suspend fun uploadEncrypted(key: ByteArray, bytes: ByteArray): Pair<String, String> {
        // Unlike the other paths this throws when offline, so callers must catch the failure.
        val c = client ?: error("offline")
        val enc = BlobCrypto.encrypt(key, bytes)
        // The reservation is sized by the encrypted length, which can differ from the plaintext
        // size.
        val rserv = c.reserveBlob(enc.size.toLong())
        c.uploadBlob(rserv.blobId, rserv.token, enc)
        return rserv.blobId to rserv.token
    }

    fun sendAttachment(
        peer: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        thumb: ByteArray? = null,
        durationMs: Int = 0,
    ) {
        // Limit is 100 MiB (104,857,600 bytes); larger files are rejected before any key, cache
        // file or message is created.
        if (bytes.size > 100 * 1024 * 1024) { alert.value = str().fileTooLarge; return }
        val id = UUID.randomUUID().toString()
        val ttlSec = conversationTtl(peer)
        val key = BlobCrypto.newKey()
        val path = cacheAttachment(name, bytes)
        val info = AttachInfo(
            mime = mime, name = name, size = bytes.size, blobId = "", token = "",
            key = key, thumb = thumb, durationMs = durationMs, localPath = path,
        )
        // The message is shown at once with empty blobId and token; sendAttachmentWork fills them
        // in after the upload, using the same id and key.
        appendMessage(
            peer,
            ChatMsg(
                mine = true, text = attachLabel(info), timeMillis = System.currentTimeMillis(),
                id = id, delivered = true,
                autoDeleteSeconds = ttlSec,
                attachment = info,
            ),
        )
        scope.launch { sendAttachmentWork(key, bytes, peer, id, mime, name, thumb, durationMs, ttlSec) }
    }

    fun forwardAttachment(peer: String, att: AttachInfo) {
        scope.launch { forwardAttachmentWork(att, peer) }
    }

    /** Original plaintext, from the local cache or by fetching the encrypted
     *  blob from the node and decrypting. Null if it can't be read or
     *  downloaded, or when offline. */
    internal suspend fun readOrDownloadAttachment(att: AttachInfo): ByteArray? {
        // A cached local copy wins over the network; if the file is gone or unreadable the result
        // is null and the blob is not fetched as a fallback.
        att.localPath?.let { p -> return try { File(p).readBytes() } catch (e: Throwable) { null } }
        // An empty blobId marks an attachment whose upload has not finished yet, so there is
        // nothing remote to fetch.
        if (att.blobId.isEmpty()) return null
        val c = client ?: return null
        val enc = try { c.downloadBlob(att.blobId, att.token) } catch (e: Throwable) { null } ?: return null
        return BlobCrypto.decrypt(att.key, enc)
    }

    fun sendGroupAttachment(
        groupId: String,
        bytes: ByteArray,
        mime: String,
        name: String,
        thumb: ByteArray? = null,
        durationMs: Int = 0,
    ) {
        if (bytes.size > 100 * 1024 * 1024) { alert.value = str().fileTooLarge; return }
        val id = UUID.randomUUID().toString()
        val ttlSec = conversationTtl(groupId)
        val key = BlobCrypto.newKey()
        val path = cacheAttachment(name, bytes)
        val info = AttachInfo(
            mime = mime, name = name, size = bytes.size, blobId = "", token = "",
            key = key, thumb = thumb, durationMs = durationMs, localPath = path,
        )
        appendGroupMessage(
            groupId,
            ChatMsg(
                mine = true, text = str().youPrefix + attachLabel(info),
                timeMillis = System.currentTimeMillis(), id = id, delivered = true,
                autoDeleteSeconds = ttlSec, attachment = info,
            ),
        )
        scope.launch { sendGroupAttachmentWork(key, bytes, groupId, mime, name, thumb, durationMs, id, ttlSec) }
    }

    fun downloadAttachment(convId: String, id: String, isGroup: Boolean) {
        val msg = mapFor(isGroup).value[convId]?.firstOrNull { it.id == id } ?: return
        val att = msg.attachment ?: return
        // Skip if this message's attachment is already being downloaded.
        if (att.localPath == null && att.blobId.isNotEmpty() && id !in downloading.value) {
            downloading.update { set -> set + id }
            scope.launch { downloadAttachmentWork(att, convId, id, isGroup) }
        }
    }

    fun startGroupCall(groupId: String, withVideo: Boolean = false) {
        scope.launch { startGroupCallWork(groupId, withVideo) }
    }

    fun acceptGroupCall() {
        val inv = incomingGroupCall.value ?: return
        // Cleared first, so a second accept tap finds nothing and returns without launching a
        // second join.
        incomingGroupCall.value = null
        scope.launch { acceptGroupCallWork(inv) }
    }

    fun rejectGroupCall() {
        val inv = incomingGroupCall.value
        incomingGroupCall.value = null
        // A declined entry is logged only when call history is on and an invite was actually
        // pending.
        if (inv != null && saveCallHistory.value) {
            appendGroupMessage(
                inv.groupId,
                ChatMsg(
                    mine = false, text = "",
                    timeMillis = System.currentTimeMillis(),
                    callEvent = CallEvent(video = false, completed = false, durationSec = 0, declined = true),
                ),
            )
        }
    }

    internal fun onGroupInvite(invite: IncomingGroupCall) {
        // Rozpocznij liczenie czasu grupowego zaproszenia
        ongoingGroupCalls.value = ongoingGroupCalls.value +
                (invite.groupId to OngoingGroupCall(
                    groupId = invite.groupId,
                    callUuid = invite.callUuid,
                    startTime = System.currentTimeMillis(),
                ))
        // An invite for the call we are already in only refreshes the ongoing-call entry above; it
        // must not raise a ringing prompt for our own call.
        if (activeGroupCall.value?.callUuid?.contentEquals(invite.callUuid) == true) return
        // Heartbeat: głos rozmowy grupowej bez dzwonka — baner „dołącz"
        if (!invite.heartbeat) incomingGroupCall.value = invite
    }

    /** Dołącz do trwającej rozmowy grupowej. */
    fun joinOngoingGroupCall(groupId: String) {
        val ongoing = ongoingGroupCalls.value[groupId] ?: return
        scope.launch { joinOngoingGroupCallWork(ongoing, groupId) }
    }

    fun addToGroupCall(phone: String) {
        val active = activeGroupCall.value ?: return
        scope.launch { addToGroupCallWork(active, phone) }
    }

}
