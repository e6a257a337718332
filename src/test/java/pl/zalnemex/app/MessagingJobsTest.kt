package pl.zalnemex.app

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.protocol.DeliveryReceipt

/** 1:1 messaging, contacts, history and outbox jobs through AppCore, a plain client on the other end. */
@RunWith(RobolectricTestRunner::class)
class MessagingJobsTest {
    /**
     * A peer with no conversation yet gives an empty list, not null.
     */
    private fun conv(p: String) = AppCore.messages.value[p].orEmpty()
    private fun msg(p: String, id: String) = conv(p).single { it.id == id }

    @Test fun sendReceiveAndReceipts() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.send(p.phone, "hello")
        waitUntil { p.texts.any { it.text == "hello" } }
        // The peer received exactly one text, so its id is the one AppCore gave the sent message.
        val id = p.texts.single().id
        assertTrue(msg(p.phone, id).fromMe)
        waitUntil { !msg(p.phone, id).pending }
        // the peer's delivery receipt marks our message delivered
        runBlocking { p.client.sendSignal(APP_PHONE, DeliveryReceipt(listOf(id), System.currentTimeMillis())) }
        waitUntil { msg(p.phone, id).delivered }

        // an incoming text lands in messages, the sender becomes a contact, a delivery receipt goes back
        runBlocking { p.client.sendText(APP_PHONE, "yo", id = "in-1") }
        waitUntil { conv(p.phone).any { it.id == "in-1" && !it.fromMe && it.text == "yo" } }
        assertTrue(p.phone in core.contacts.value)
        waitUntil { p.receipts.any { !it.read && it.ids == listOf("in-1") } }

        // read receipts: switched off, markChatRead sends nothing; on, it sends one and marks the message read
        core.setSendReadReceipts(false)
        core.markChatRead(p.phone)
        // A receipt is expected not to arrive, so a fixed wait stands in for waitUntil before
        // checking that none came.
        Thread.sleep(300)
        assertFalse(msg(p.phone, "in-1").read || p.receipts.any { it.read })
        core.setSendReadReceipts(true)
        assertTrue(core.prefs().getBoolean("sendReadReceipts", false))
        core.markChatRead(p.phone)
        waitUntil { p.receipts.any { it.read && it.ids == listOf("in-1") } && msg(p.phone, "in-1").read }
        p.stop()
    }

    @Test fun reactEditStarDelete() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.send(p.phone, "x")
        waitUntil { p.texts.any { it.text == "x" } }
        val id = p.texts.single().id

        core.sendReaction(p.phone, id, "👍")
        assertEquals(mapOf(APP_PHONE to "👍"), msg(p.phone, id).reactions)
        waitUntil { p.reactions.any { it.targetId == id && it.add && it.emoji == "👍" } }
        core.sendReaction(p.phone, id, "👍") // the same emoji again takes it back
        assertTrue(msg(p.phone, id).reactions.isEmpty())
        waitUntil { p.reactions.any { it.targetId == id && !it.add } }

        core.editMessage(p.phone, id, "x2")
        assertTrue(msg(p.phone, id).edited && msg(p.phone, id).text == "x2")
        waitUntil { p.edits.any { it.targetId == id && it.text == "x2" } }

        // Starring is a toggle: a second call with the same arguments clears it.
        core.toggleStar(p.phone, id, false)
        assertTrue(msg(p.phone, id).starred)
        core.toggleStar(p.phone, id, false)
        assertFalse(msg(p.phone, id).starred)

        // A delete keeps a tombstone with the localized "deleted" text and sends the peer an edit
        // with a null text.
        core.deleteMessage(p.phone, id)
        assertTrue(msg(p.phone, id).deleted && msg(p.phone, id).text == core.str().messageDeleted)
        waitUntil { p.edits.any { it.targetId == id && it.text == null } }
        // A local delete drops the entry from the list altogether, unlike the tombstone above.
        core.deleteMessageLocal(p.phone, id, false)
        assertTrue(conv(p.phone).none { it.id == id })
        p.stop()
    }

    @Test fun typingIsThrottled() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.sendTyping(p.phone, false) // a stop is always sent and resets the 3 s throttle
        core.sendTyping(p.phone, true)
        core.sendTyping(p.phone, true) // within 3 s: dropped
        core.sendTyping(p.phone, false)
        // Sent: stop, start, start, stop. The second start is inside the throttle, so three
        // signals arrive.
        waitUntil { p.typing.size >= 3 }
        Thread.sleep(300)
        // Sorted because arrival order is not asserted: received false, true, false sorts to
        // false, false, true. The sleep lets a wrongly sent fourth signal show up first.
        assertEquals(listOf(false, false, true), p.typing.map { it.typing }.sorted())
        p.stop()
    }

    @Test fun disappearingMessagesArePruned() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        core.setConversationTtl(p.phone, 5)
        assertEquals(5, core.conversationTtl(p.phone))
        core.send(p.phone, "eph")
        waitUntil { p.texts.any { it.text == "eph" && it.ttlSeconds == 5 } }
        assertEquals(5, conv(p.phone).single { it.text == "eph" }.ttlSeconds)
        // 60 s old is far past a 5 s TTL, so the first prune pass removes these messages.
        val old = System.currentTimeMillis() - 60_000
        core.appendMessage(p.phone, ChatMsg(false, "old", old, "old-1", ttlSeconds = 5))
        // 30 days: the TTL in ms does not fit an Int
        core.appendMessage(p.phone, ChatMsg(false, "long", old, "long-1", ttlSeconds = 30 * 86_400))
        core.appendGroupMessage("g-ttl", ChatMsg(false, "old group", old, "old-2", ttlSeconds = 5))
        // the prune loop rechecks every 15 s while messages with a TTL exist
        waitUntil(25_000) {
            conv(p.phone).none { it.text == "eph" || it.text == "old" } && core.groupMessages.value["g-ttl"].isNullOrEmpty()
        }
        // long-1 is 60 s old with a 30-day TTL and must survive. 30 × 86,400 × 1000 =
        // 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647).
        assertTrue(conv(p.phone).any { it.id == "long-1" })
        core.deleteMessageLocal(p.phone, "long-1", false)
        // The TTL is reset so later tests that share AppCore do not send disappearing messages to
        // this peer.
        core.setConversationTtl(p.phone, 0)
        p.stop()
    }

    @Test fun contacts() {
        val core = TestWorld.app()
        // The assertions fix the rules: a leading 00 becomes +, a bare 9-digit number gets +48,
        // and spaces and punctuation are dropped.
        assertEquals("+48600123456", core.normalizePhone("(0048) 600-123-456"))
        assertEquals("+48600123456", core.normalizePhone("600 123 456"))
        assertEquals("+4915112345678", core.normalizePhone("4915112345678"))
        assertEquals("+48600123456", core.normalizePhone("+48 600 123 456"))
        core.addContact("601 234 567")
        assertTrue("+48601234567" in core.contacts.value)
        // "12" is too short: it raises the invalidPhone alert, and no contact shorter than 8
        // characters is stored.
        core.addContact("12")
        assertEquals(core.str().invalidPhone, core.alert.value)
        assertTrue(core.contacts.value.none { it.length < 8 })
        core.dismissAlert()
        assertNull(core.alert.value)

        val p = TestWorld.peer()
        val stranger = TestWorld.newPhone()
        // The list holds a duplicate. The wait is on the cache because an unregistered number
        // never appears in registeredNumbers.
        core.checkRegistered(listOf(p.phone, stranger, p.phone))
        waitUntil { core.registeredCache.containsKey(stranger) }
        assertTrue(p.phone in core.registeredNumbers.value)
        assertFalse(stranger in core.registeredNumbers.value)
        p.stop()
    }

    @Test fun searchUnreadClearAndHistoryBackup() {
        val core = TestWorld.app()
        val a = TestWorld.newPhone()
        // The nanoTime suffix makes a token that no other message contains, so every hit comes
        // from this test.
        val tok = "zq" + System.nanoTime()
        core.appendMessage(a, ChatMsg(false, "$tok one", 1000, "s1"))
        core.appendGroupMessage("g-search", ChatMsg(false, "three ${tok.uppercase()}", 3000, "s3"))
        core.appendMessage(a, ChatMsg(true, "two $tok", 2000, "s2"))
        // newest first over 1:1 and groups, case-insensitive, trimmed; blank finds nothing; at most 60
        val hits = core.search(" $tok ")
        assertEquals(listOf(3000L, 2000L, 1000L), hits.map { it.at })
        assertEquals(listOf(true, false, false), hits.map { it.isGroup })
        assertTrue(core.search("  ").isEmpty())
        // These add at = 5000..5060. With the cap at 60, the newest one (5060) comes first.
        repeat(61) { core.appendMessage(a, ChatMsg(false, "$tok $it", 5000L + it, "c$it")) }
        assertEquals(60, core.search(tok).size)
        assertEquals(5060L, core.search(tok).first().at)

        // unread: an incoming message newer than the last opening; answered calls never count
        val last = ChatMsg(false, "hi", System.currentTimeMillis() - 10)
        assertTrue(core.hasUnread(a, last))
        assertFalse(core.hasUnread(a, last.copy(fromMe = true)))
        assertFalse(core.hasUnread(a, last.copy(call = CallEvent(video = false, outgoing = false, durationSec = 10))))
        assertTrue(core.hasUnread(a, last.copy(call = CallEvent(video = false, outgoing = false, missed = true))))
        core.markConversationOpened(a)
        val opened = core.lastOpenedMillis(a)!!
        assertEquals(opened, core.prefs().getLong("opened_$a", 0))
        assertFalse(core.hasUnread(a, last))
        // One millisecond after the last opening is enough to count as unread again.
        assertTrue(core.hasUnread(a, last.copy(at = opened + 1)))

        // clear everything, then restore it from the history backup (a wrong passphrase restores nothing)
        val blob = core.exportHistory("pass".toCharArray())!!
        // A stray attachment shows that clearing history also empties the attachments folder. The
        // folder is emptied asynchronously, hence the wait.
        File(core.attachmentsDir, "cached.bin").writeText("x")
        core.clearAllHistory()
        assertTrue(core.messages.value.isEmpty() && core.groupMessages.value.isEmpty())
        waitUntil { core.attachmentsDir.listFiles()!!.isEmpty() }
        assertFalse(core.importHistory(blob, "wrong".toCharArray()))
        assertTrue(core.messages.value.isEmpty())
        assertTrue(core.importHistory(blob, "pass".toCharArray()))
        // Sixty-four messages carry the token, but search is capped at 60. The restore brought
        // back at least that many.
        assertEquals(60, core.search(tok).size)
        assertEquals("three ${tok.uppercase()}", core.groupMessages.value["g-search"]!!.single().text)
    }

    /** Texts of the outbox a cold-started AppCore (its classes loaded again) reads from [dir]. */
    private fun coldStartOutbox(dir: File): List<String> {
        // This loader defines every pl.zalnemex class itself, giving a second AppCore with its own
        // statics, while Android and Kotlin types still come from the parent. findLoadedClass
        // keeps a class from being defined twice.
        val loader = object : ClassLoader(AppCore::class.java.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                if (!name.startsWith("pl.zalnemex.")) return super.loadClass(name, resolve)
                findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                    .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
            }
        }
        val core = loader.loadClass(AppCore::class.java.name)
        fun static(field: String) = core.getDeclaredField(field).apply { isAccessible = true }.get(null)
        // The wrapper points filesDir at the copied outbox. It returns itself as the application
        // context, so the redirect is kept either way.
        core.getMethod("init", Context::class.java).invoke(static("INSTANCE"), object : ContextWrapper(AppCore.appContext) {
            override fun getFilesDir() = dir
            override fun getApplicationContext() = this
        })
        (static("scope") as CoroutineScope).cancel()
        // The entries are instances of the copied class, not OutboxEntry, so their text is read by
        // reflection.
        return (static("outbox") as List<*>).map { it!!.javaClass.getMethod("getText").invoke(it) as String }
    }

    @Test fun outboxKeepsOrderAndSurvivesRestart() {
        val core = TestWorld.app()
        val later = TestWorld.newPhone() // not registered yet: sends to it stay queued
        val outboxFile = File(core.messagesFile.parentFile, "outbox.cbor")
        // This reads what is on disk rather than the in-memory queue.
        fun saved() = secureReadRaw(outboxFile)
            ?.let { core.cbor.decodeFromByteArray(ListSerializer(OutboxEntry.serializer()), it) }.orEmpty()
        // The peer is built here but started only later, so sends to it queue up until then.
        val p = TestWorld.Peer(later)
        try {
            core.send(later, "1")
            waitUntil { saved().size == 1 }
            core.send(later, "2")
            waitUntil { saved().size == 2 }
            assertEquals(listOf("1", "2"), saved().map { it.text })
            assertTrue(conv(later).all { it.pending })

            // a restart: AppCore loaded afresh (new statics, as in a new process) reads the queue back in order
            val dir = File(outboxFile.parentFile.parentFile, "restart").apply { mkdirs() }
            outboxFile.copyTo(File(dir, "outbox.cbor"), overwrite = true)
            assertEquals(listOf("1", "2"), coldStartOutbox(dir))

            // once the peer exists, the next send flushes the queue in order
            p.start()
            core.send(later, "3")
            waitUntil { p.texts.size >= 3 }
            assertEquals(listOf("1", "2", "3"), p.texts.map { it.text })
            waitUntil { saved().isEmpty() && conv(later).none { it.pending } }
        } finally {
            // never leave the shared outbox blocked for later tests
            if (!p.client.connected) p.start().also { core.send(later, "unblock") }
            p.stop()
        }
    }
}
