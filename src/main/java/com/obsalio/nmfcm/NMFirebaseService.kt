package com.obsalio.nmfcm

import android.text.TextUtils
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.Obsalio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Custom FirebaseMessagingService implementation for handling Firebase Cloud Messaging.
 * This service processes both new tokens and incoming push notifications.
 *
 * @see FirebaseMessagingService
 */
class NMFirebaseService : FirebaseMessagingService() {

    /**
     * Called when a new FCM token is generated.
     * Handles token updates for both primary and secondary Firebase apps if configured.
     *
     * @param token The new FCM token
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Token handling runs off the main thread on a new scope not tied to the service
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            Obsalio.onObsalioNewToken(token)
            val secondaryFirebaseAppNameResId: Int =
                applicationContext.resources.getIdentifier(
                    "secondaryFirebaseAppName",
                    "string",
                    applicationContext.packageName
                )
            // A missing resource gives id 0 and an empty name is skipped, so either case means no
            // secondary app is used.
            val secondaryFirebaseApp: FirebaseApp? =
                if (secondaryFirebaseAppNameResId != 0) {
                    val secondaryFirebaseAppName = applicationContext.resources
                        .getString(secondaryFirebaseAppNameResId)
                    if (!TextUtils.isEmpty(secondaryFirebaseAppName)) {
                        // getInstance throws if no FirebaseApp was initialized under this name,
                        // which likewise means no secondary app is used.
                        try {
                            FirebaseApp.getInstance(secondaryFirebaseAppName)
                        } catch (e: IllegalStateException) {
                            null
                        }
                    } else null
                } else {
                    null
                }
            // The primary token is reported first, then again via the secondary app's token when
            // one resolves; the Elvis fallback repeats the primary token when no secondary app or
            // messaging instance exists.
            secondaryFirebaseApp?.get(FirebaseMessaging::class.java)?.token
                ?.addOnCompleteListener { task: Task<String?> ->
                    if (task.isSuccessful) {
                        Obsalio.onObsalioNewToken(task.result)
                    } else {
                        Log.e(
                            "NMFirebaseService",
                            "Token fetch error for secondary firebase app.", task.exception
                        )
                    }
                } ?: Obsalio.onObsalioNewToken(token)
        }
    }

    /**
     * Called when a push notification is received.
     * Processes the incoming message and triggers the appropriate Obsalio handler.
     *
     * @param remoteMessage The RemoteMessage containing the push notification data
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The message is handed off on an IO coroutine so the callback returns at once.
        CoroutineScope(Dispatchers.IO).launch {
            Obsalio.onObsalioPushMessageReceived(remoteMessage)
        }
    }
}
