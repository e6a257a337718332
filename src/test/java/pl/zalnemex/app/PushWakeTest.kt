package pl.zalnemex.app

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import pl.zalnemex.TestWorld
import pl.zalnemex.TestWorld.APP_PHONE
import pl.zalnemex.TestWorld.waitUntil
import pl.zalnemex.phone.AndroidKeyStore

/** Issue 17: the push distributor's events through ZalnemexPushService to AppCore, and the registration with it. */
@RunWith(RobolectricTestRunner::class)
class PushWakeTest {

    @Test fun pushServiceEventsReachTheRelayAndWakeTheApp() {
        val core = TestWorld.app()
        val relay = TestWorld.relay
        val p = TestWorld.peer()
        val svc = Robolectric.buildService(ZalnemexPushService::class.java).create().get()
        // a new endpoint goes to the relay (RegisterPush)
        svc.onNewEndpoint(PushEndpoint("http://127.0.0.1:9/wake", null), "default")
        waitUntil { relay.pushOf(APP_PHONE) == "http://127.0.0.1:9/wake" }

        // the connection is lost and a message waits at the relay: a push message starts the service and
        // reconnects at once (the reconnect backoff is at least 5 s), so the message arrives
        assertTrue(relay.drop(APP_PHONE))
        waitUntil { !core.connected.value }
        p.sendText("wake up")
        val started = shadowOf(core.appContext as Application)
        // Services started earlier are drained, so the check below sees only the start caused by
        // onMessage.
        while (started.nextStartedService != null) Unit
        // The push carries no payload; only its arrival matters.
        svc.onMessage(PushMessage(ByteArray(0), false), "default")
        assertEquals(ZalnemexService::class.java.name, started.nextStartedService?.component?.className)
        // A 4 s limit is under the 5 s minimum backoff, so the message can only arrive through the
        // reconnect the push caused.
        waitUntil(4_000) { core.messages.value[p.phone].orEmpty().any { it.text == "wake up" } }

        // unregistered: the endpoint is forgotten here and at the relay
        svc.onUnregistered("default")
        assertNull(core.pushEndpoint)
        // The relay reports an empty string once no endpoint is registered.
        waitUntil { relay.pushOf(APP_PHONE) == "" }
        p.stop()
    }

    @Test fun registeredAppRegistersWithTheDistributor() {
        TestWorld.app()
        val app = RuntimeEnvironment.getApplication()
        // the device's distributor: another app with an exported receiver of REGISTER
        val distributor = ComponentName("org.example.distributor", "org.example.distributor.Register")
        shadowOf(app.packageManager).run {
            // The exported receiver and its REGISTER filter let the package manager resolve the
            // connector's broadcast to this distributor.
            addReceiverIfNotPresent(distributor).exported = true
            addIntentFilterForReceiver(distributor, IntentFilter(REGISTER))
        }
        // the connector keeps its keys in the device's keystore, which Robolectric lacks
        Security.addProvider(AndroidKeyStore)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil {
                shadowOf(app).broadcastIntents.any {
                    // The registration is addressed to the distributor's package and names this
                    // app as "application".
                    it.action == REGISTER && it.`package` == distributor.packageName && it.getStringExtra("application") == app.packageName
                }
            }
        } finally {
            // The provider is removed even on failure, so later tests in the same JVM do not see
            // it.
            Security.removeProvider(AndroidKeyStore.name)
        }
    }

    private companion object {
        const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    }
}
