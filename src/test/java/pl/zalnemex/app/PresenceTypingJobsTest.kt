package pl.zalnemex.app

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.client.IncomingPresence
import pl.zalnemex.protocol.Typing

/** Presence sharing and incoming typing through AppCore (outgoing typing: MessagingJobsTest). */
@RunWith(RobolectricTestRunner::class)
class PresenceTypingJobsTest {
    @Test fun sharePresence() {
        val core = TestWorld.app()
        // The setting is shared across tests and is restored at the end.
        val was = core.sharePresence.value
        val p = TestWorld.peer()
        val seen = CopyOnWriteArrayList<IncomingPresence>()
        // UNDISPATCHED subscribes the collector before anything is sent, so no early presence
        // update is missed.
        p.scope.launch(start = CoroutineStart.UNDISPATCHED) { p.client.presence.collect { seen += it } }
        core.addContact(p.phone)
        runBlocking { p.client.setPresenceShare(true); p.client.subscribePresence(listOf(APP_PHONE)) }
        core.setSharePresence(true)
        waitUntil { core.presence.value[p.phone]?.state == "online" }
        waitUntil { seen.any { it.phone == APP_PHONE && it.state == "online" } }
        core.setSharePresence(false)
        // Offline must be the newest event the peer saw.
        waitUntil { core.presence.value.isEmpty() && seen.last().state == "offline" }
        core.setSharePresence(was)
        p.stop()
    }

    @Test fun incomingTyping() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        // Typing goes as an ephemeral signal.
        runBlocking { p.client.sendSignal(APP_PHONE, Typing(true), ephemeral = true) }
        waitUntil { core.typingPeer.value == p.phone }
        runBlocking { p.client.sendSignal(APP_PHONE, Typing(false), ephemeral = true) }
        waitUntil { core.typingPeer.value == null }
        p.stop()
    }
}
