// Stand-in for the host SDK (com.obsalio), which is served nowhere: what the host does with the
// plug-in, plainly. It keeps the active provider, the push token, the events it would send and the
// pushes it would show, and hands geofence broadcasts to the provider.
package com.obsalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.startup.Initializer
import com.obsalio.callbacks.NMProviderRegistrationCallback
import java.util.concurrent.CopyOnWriteArrayList

object Obsalio {
    @Volatile var initialized = false
    @Volatile var provider: NMProviderComponent? = null
    /** Each push token the plug-in reported, in order; the last is the one in use. */
    val tokens = CopyOnWriteArrayList<String?>()
    val pushToken: String? get() = tokens.lastOrNull()
    val events = CopyOnWriteArrayList<ObsalioLogEvent>()
    /** Sender id and data of each push that was the host's own. */
    val pushes = CopyOnWriteArrayList<Pair<String?, Bundle?>>()

    // What the host app configured for geofencing; the receiver hands these to the provider.
    var geofences: List<ObsalioGeofence> = mutableListOf()
    var logger: ObsalioLogger? = null
    var locationResult: LocationOperationResult? = null

    fun registerProviderComponent(component: NMProviderComponent, callback: NMProviderRegistrationCallback) {
        if (!initialized) {
            callback.onFailure("Obsalio SDK is not initialized.")
            return
        }
        val replaced = provider != null
        provider = component
        if (replaced) callback.onSuccessBySwitch() else callback.onSuccess()
    }

    fun sendEvent(event: ObsalioLogEvent) {
        events.add(event)
    }

    fun onObsalioNewToken(token: String?) {
        tokens.add(token)
    }

    fun onObsalioPushMessageReceived(remoteMessage: Any) {
        val active = provider ?: return
        if (!active.isObsalioRemoteMsg(remoteMessage)) return
        active.getBundleFromRemoteMsg(remoteMessage, object : RemoteMessageResult {
            override fun onRemoteMessageParsed(senderId: String?, bundle: Bundle?, error: String?) {
                if (error != null) Log.e("Obsalio", error) else pushes.add(senderId to bundle)
            }
        })
    }
}

class NMInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Obsalio.initialized = true
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}

class ObsalioGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val logger = Obsalio.logger ?: return
        val result = Obsalio.locationResult ?: return
        Obsalio.provider?.handleGeofenceTransition(intent, Obsalio.geofences, logger, result)
    }
}
