package pl.zalnemex.app

import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * The UnifiedPush connector binds this service to hand over the push distributor's events:
 * a new endpoint goes to the relay, an unregistration clears it, and any message wakes the app.
 */
class ZalnemexPushService : PushService() {

    override fun onCreate() {
        super.onCreate()
        AppCore.init(applicationContext)
    }

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) = AppCore.onPushEndpoint(endpoint.url)

    override fun onUnregistered(instance: String) = AppCore.onPushEndpoint("")

    // The message carries nothing: the relay only wakes the app, which then fetches what waits for it.
    override fun onMessage(message: PushMessage, instance: String) = AppCore.onPushWake(this)

    // Without an endpoint the app simply stays without push wakes.
    override fun onRegistrationFailed(reason: FailedReason, instance: String) {}
}
