package pl.zalnemex.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import pl.zalnemex.protocol.ScanVerdict

/**
 * Holds chat state as flows, so observers see each replaced map or list.
 */
object AppCore {

    /** Messages by peer. */
    val messages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    /** Group chat messages by group id. */
    val groupMessages = MutableStateFlow<Map<String, List<ChatMsg>>>(emptyMap())
    /** Known peers. */
    val contacts = MutableStateFlow<List<String>>(emptyList())

    /** Serialized form of the chat history, contacts and verified peers. */
    @Serializable private class HistoryPayload(
        val messages: Map<String, List<ChatMsg>>,
        val groupMessages: Map<String, List<ChatMsg>>,
        val contacts: List<String>,
        val verified: Set<String>
    )

    /** Notification about a new message. */
    data class MsgNotif(val convId: String, val title: String, val preview: String, val group: Boolean)

    /** Pending call with a peer. */
    private data class PendingCall(val peer: String, val video: Boolean, val outgoing: Boolean, val startedAt: Long)

    /** Pending call in a group. */
    private data class PendingGroupCall(val groupId: String, val outgoing: Boolean, val startedAt: Long)

    /**
     * A search result pointing into one conversation; isGroup tells whether convId is a group id
     * or a peer id, matching the keys of groupMessages or messages.
     */
    class SearchHit(val convId: String, val isGroup: Boolean, val title: String, val snippet: String, val at: Long)

    /** One phone-book contact: a name and a number. */
    data class PhoneContact(val name: String, val number: String)

    /**
     * Thrown when registration needs the lock; salt carries the bytes the caller needs to answer
     * it, so it must be kept with the exception rather than dropped.
     */
    class RegLockRequiredException(val salt: ByteArray) : Exception("registration lock")

    /** Result of a scan for a peer. */
    class ScanOutcome(val peer: String, val verdict: ScanVerdict)

}
