// Stands in for the phone's UnifiedPush distributor, the other app that holds the push connection (not part of this
// project). It takes the app's REGISTER broadcast and answers with an endpoint of its own: an HTTP server on 127.0.0.1
// at a port picked at start, one path per registration. Each POST to that endpoint becomes a MESSAGE broadcast to the
// app, which the UnifiedPush connector hands to the app's push service; the phone prints a line for each.
package pl.zalnemex.phone

import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.PushService
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Distributor(private val app: Application) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The registrations by their endpoint's path: the application's package and the connector's token. */
    private val registrations = ConcurrentHashMap<String, Pair<String, String>>()

    fun start() {
        // Installed as an app of its own, whose exported receiver the connector finds by the REGISTER action.
        val receiver = ComponentName(PACKAGE, "$PACKAGE.RegisterReceiver")
        shadowOf(app.packageManager).run {
            addReceiverIfNotPresent(receiver).exported = true
            addIntentFilterForReceiver(receiver, IntentFilter(REGISTER))
        }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = register(intent)
        }, IntentFilter(REGISTER), Context.RECEIVER_EXPORTED)
        hostPushService()
        server.createContext("/", ::post)
        server.start()
    }

    /** Answers a registration with its endpoint; the same token keeps its endpoint. */
    private fun register(intent: Intent) {
        val application = intent.getStringExtra("application") ?: return
        val token = intent.getStringExtra("token") ?: return
        val path = registrations.entries.firstOrNull { it.value.second == token }?.key ?: UUID.randomUUID().toString()
        registrations[path] = application to token
        app.sendBroadcast(Intent(NEW_ENDPOINT).setPackage(application).putExtra("token", token)
            .putExtra("endpoint", "http://127.0.0.1:${server.address.port}/$path"))
    }

    /** A POST to an endpoint (on the server's thread): 201, and its body goes to the app on the phone's thread. */
    private fun post(ex: HttpExchange) {
        val reg = registrations[ex.requestURI.path.removePrefix("/")]?.takeIf { ex.requestMethod == "POST" }
        val body = ex.requestBody.readBytes()
        ex.sendResponseHeaders(if (reg == null) 404 else 201, -1)
        ex.close()
        if (reg != null) Handler(Looper.getMainLooper()).post {
            app.sendBroadcast(Intent(MESSAGE).setPackage(reg.first).putExtra("token", reg.second).putExtra("bytesMessage", body))
            println("PUSH delivered to ${reg.first}")
        }
    }

    /** The connector binds the app's push service by its action; the phone creates it and hands over its binder. */
    private fun hostPushService() {
        val intent = Intent(PushService.ACTION_PUSH_EVENT).setPackage(app.packageName)
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(info.packageName, info.name), service.onBind(intent))
    }

    private companion object {
        const val PACKAGE = "pl.zalnemex.phone.distributor"
        const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
        const val NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
    }
}
