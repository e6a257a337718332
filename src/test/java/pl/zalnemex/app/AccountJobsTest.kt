package pl.zalnemex.app

import android.util.Base64
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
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
import pl.zalnemex.crypto.Fingerprint
import pl.zalnemex.protocol.FingerprintCard
import pl.zalnemex.protocol.FingerprintCardWire
import pl.zalnemex.protocol.ScanVerdict

/** Account, identity backup, verification and settings jobs through AppCore. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Returns what confirmRegistration throws, or null on success, so each code and PIN pair can
     * be checked for its kind of failure.
     */
    private fun confirmFails(code: String, pin: String? = null): Exception? = runBlocking {
        try { AppCore.confirmRegistration(code, pin); null } catch (e: Exception) { e }
    }

    @Test fun resetRestoreAndRegistrationLock() {
        val core = TestWorld.app() // registered through beginRegistration / relay code / confirmRegistration
        assertTrue(core.config.value!!.registered)
        val files = core.messagesFile.parentFile
        val identity = core.client!!.myIdentityKey
        // The backup is taken before the reset, under the passphrase that is reused when
        // restoring.
        val backup = core.exportIdentity("secret".toCharArray())!!
        try {
            core.setRegLock("1234")
            // setRegLock completes asynchronously. Both the live flag and the stored pref must be
            // set before the reset, or the lock could be missing when the new install is tried.
            waitUntil { core.regLockEnabled.value && core.prefs().getBoolean("regLock", false) }

            // Kept here because resetLocalAccount nulls core.client, and the old connection must
            // still be watched.
            val old = core.client!!
            core.resetLocalAccount()
            waitUntil(3000) { !old.connected } // the wiped account stops receiving
            assertNull(core.config.value)
            assertNull(core.client)
            // with no client the lock reaches no server, so it is refused, not shown as set
            core.setRegLock("5678")
            waitUntil { core.alert.value == core.str().regLockSetFailed }
            assertFalse(core.regLockEnabled.value)
            core.dismissAlert()
            assertTrue(core.messages.value.isEmpty() && core.contacts.value.isEmpty())
            assertFalse(File(files, "keys.bin").exists() || File(files, "config.cbor").exists())

            // the identity backup: a wrong passphrase restores nothing; the right one reconnects as the same identity
            assertFalse(core.importIdentity(backup, "wrong".toCharArray()))
            assertNull(core.config.value)
            assertTrue(core.importIdentity(backup, "secret".toCharArray()))
            waitUntil { core.client?.connected == true }
            assertArrayEquals(identity, core.client!!.myIdentityKey)
            assertNull(core.alert.value) // stopping the old connection is no error to show
            val p = TestWorld.peer()
            p.sendText("after restore")
            waitUntil { core.messages.value[p.phone].orEmpty().any { it.text == "after restore" } }

            // a new install of the same number (fresh keys) needs the registration-lock PIN
            core.resetLocalAccount()
            runBlocking { assertEquals("sms", core.beginRegistration(APP_PHONE)) }
            val code = TestWorld.relay.codeFor(APP_PHONE)!!
            // The reversed code plus "9" is one digit longer than the relayed code, so it can
            // never equal it, even when the code reads the same backwards.
            val wrongCode = confirmFails(code.reversed() + "9")
            // A wrong code must fail, and not with RegLockRequiredException. Otherwise a bad code
            // would look like a prompt for the PIN.
            assertFalse(wrongCode == null || wrongCode is AppCore.RegLockRequiredException)
            // The lock set at the start with "1234" still holds on the server. No PIN, or the
            // wrong PIN "9999", gets the same lock prompt, and only "1234" goes through.
            assertTrue(confirmFails(code) is AppCore.RegLockRequiredException)
            assertTrue(confirmFails(code, "9999") is AppCore.RegLockRequiredException)
            assertNull(confirmFails(code, "1234"))
            waitUntil { core.client?.connected == true }
            assertTrue(core.config.value!!.registered)
            // A fresh registration makes new keys, so the identity differs from the one saved
            // before the backup.
            assertFalse(identity.contentEquals(core.client!!.myIdentityKey))
            core.disableRegLock()
            waitUntil { !core.prefs().getBoolean("regLock", true) }
            core.send(p.phone, "new keys")
            waitUntil { p.texts.any { it.text == "new keys" } }
            p.stop()
        } finally {
            // leave the shared world registered, connected and without a lock
            core.dismissAlert()
            // If the test failed before reconnecting, register again with "1234", the PIN the
            // server may still hold a lock for.
            if (core.client?.connected != true) { core.resetLocalAccount(); TestWorld.register(APP_PHONE, "1234") }
            // This runs on success too, so the next test meets no lock.
            core.disableRegLock()
        }
    }

    @Test fun verification() {
        val core = TestWorld.app()
        val p = TestWorld.peer()
        val q = TestWorld.peer()
        assertNull(core.safetyNumber(p.phone)) // no key known before a session
        core.send(p.phone, "hi")
        waitUntil { p.texts.any { it.text == "hi" } }
        val mine = core.client!!.myIdentityKey
        // The expected number is built from p's phone and key first, then the app's phone and key.
        assertEquals(Fingerprint.safetyNumber(p.phone, p.client.myIdentityKey, APP_PHONE, mine), core.safetyNumber(p.phone))
        val card = FingerprintCardWire.decode(Base64.decode(core.myQrPayload(), Base64.NO_WRAP))
        assertEquals(APP_PHONE, card.phone)
        assertArrayEquals(mine, card.ikSign)

        // Encodes a card the same way myQrPayload does and scans it on p's conversation. The !!
        // holds because a decodable card always gets a verdict here.
        fun scan(c: FingerprintCard) = core.onScanned(Base64.encodeToString(FingerprintCardWire.encode(c), Base64.NO_WRAP), p.phone)!!
        // q's own card names q's phone, not p's, so it is the wrong person whatever the key.
        assertEquals(ScanVerdict.WRONG_PERSON, scan(q.client.myCard()).verdict)
        // p's phone with q's key is a mismatch. It raises an alert and does not verify p.
        assertEquals(ScanVerdict.MISMATCH, scan(FingerprintCard(phone = p.phone, ikSign = q.client.myIdentityKey)).verdict)
        assertEquals(core.str().scannedKeyMismatch(p.phone), core.alert.value)
        assertFalse(p.phone in core.verifiedContacts.value)
        core.dismissAlert()
        assertEquals(ScanVerdict.MATCH, scan(p.client.myCard()).verdict)
        assertTrue(p.phone in core.verifiedContacts.value)
        // Input that is not a Base64 card gives no verdict at all.
        assertNull(core.onScanned("not a card", p.phone))
        core.unverify(p.phone)
        assertFalse(p.phone in core.verifiedContacts.value)
        // A contact can be marked verified without a session or a scan.
        core.markVerified(q.phone)
        assertTrue(q.phone in core.verifiedContacts.value)
        core.unverify(q.phone)
        p.stop(); q.stop()
    }

    @Test fun settings() {
        val core = TestWorld.app()
        val prefs = core.prefs()
        core.setScreenSecure(false)
        // The pref is read with a default of true, so a missing key cannot pass as false.
        assertFalse(core.screenSecure.value || prefs.getBoolean("screenSecure", true))
        core.setScreenSecure(true)

        // app lock: relocks after the grace period in the background, not within it, not after suppressLockOnce
        core.setAppLock(true)
        // With a 60-minute grace, a check right after going to the background must not lock. With
        // 0 minutes, the first check locks.
        core.setLockGraceMinutes(60)
        core.onBackground(); core.relockIfExpired()
        assertFalse(core.locked.value)
        core.setLockGraceMinutes(0)
        core.onBackground(); core.relockIfExpired()
        assertTrue(core.locked.value)
        core.unlock()
        assertFalse(core.locked.value)
        core.suppressLockOnce()
        // Two checks after one suppressed background show the suppression lasts the whole
        // background, not a single check.
        core.onBackground(); core.relockIfExpired(); core.relockIfExpired()
        assertFalse(core.locked.value)
        core.onBackground(); core.relockIfExpired()
        // Turning the app lock off must also clear any lock the background at 139 set with a 0
        // grace.
        core.setAppLock(false)
        assertFalse(core.locked.value || prefs.getBoolean("appLock", true))
        // Resets the grace to 15 minutes for the tests that share this world.
        core.setLockGraceMinutes(15)

        val lang = core.lang.value
        core.setLang(Lang.EN)
        assertEquals(En.messageDeleted, core.str().messageDeleted)
        assertEquals("en", prefs.getString("lang", null))
        core.setLang(Lang.PL)
        assertEquals(Pl.messageDeleted, core.str().messageDeleted)
        core.setLang(lang)

        core.setChatFontScale(3f)
        // The scale is clamped to 0.8 to 2.2, so 3 becomes 2.2 and 0.1 becomes 0.8. The clamped
        // value is what gets stored.
        assertEquals(2.2f, core.chatFontScale.value)
        core.setChatFontScale(0.1f)
        assertEquals(0.8f, prefs.getFloat("chatFontScale", 0f))
        core.setChatFontScale(1f)

        // archiving unpins; pin, archive and mute are stored
        val c = TestWorld.newPhone()
        core.togglePin(c)
        assertTrue(c in core.pinned.value && c in prefs.getStringSet("pinned", null)!!)
        core.toggleArchive(c)
        assertTrue(c in core.archived.value && c !in core.pinned.value && c in prefs.getStringSet("archived", null)!!)
        core.toggleArchive(c)
        // Unarchiving does not bring back the pin that archiving removed.
        assertFalse(c in core.archived.value || c in core.pinned.value)
        core.toggleMute(c)
        assertTrue(c in core.muted.value && c in prefs.getStringSet("muted", null)!!)
        core.toggleMute(c)
        assertFalse(c in core.muted.value)
    }
}
