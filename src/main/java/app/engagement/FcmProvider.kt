/*
 * Adapts Firebase Cloud Messaging and Google Play location services to the NMProviderComponent
 * interface. It fetches push tokens asynchronously, turns FCM message data into a Bundle and sends
 * geofence and location work to the GeofenceManager held in helper. Token requests pick a
 * secondary or the default FirebaseApp and report through TokenResult from a completion listener,
 * using the companion functions. Geofence transitions become ENTER or EXIT events on
 * LocationOperationResult. Leaving the manager's own region (helper.requestId) re-runs
 * setupGeofences with the supplied list. Location reads use callbacks that unregister themselves
 * after their first result.
 */
package app.engagement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.NMProviderComponent
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult

class FcmProvider(val context: Context) : NMProviderComponent {
    /**
     * One GeofenceManager serves every call on this provider, which reads or writes its
     * maxRegionCount, requestId, locationClient and context.
     */
    val helper = GeofenceManager(context)

    override fun getDeviceToken(senderId: String, result: TokenResult) {
        // The default app is initialized only when none exists yet, so repeated token requests do
        // not initialize it again.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }

        var secondaryFirebaseApp: FirebaseApp? = null

        // A non-empty "secondaryFirebaseAppName" string resource selects a named FirebaseApp for
        // the token; a missing or empty resource, or a name under which no FirebaseApp was
        // initialized, falls back to the default instance.
        val secondaryAppNameId = context.resources.getIdentifier("secondaryFirebaseAppName", "string", context.packageName)
        if (secondaryAppNameId != 0) {
            val secondaryAppName = context.resources.getString(secondaryAppNameId)
            if (!TextUtils.isEmpty(secondaryAppName)) {
                secondaryFirebaseApp = try {
                    FirebaseApp.getInstance(secondaryAppName)
                } catch (e: IllegalStateException) {
                    null
                }
            }
        }

        // A named app that has no FirebaseMessaging component also falls back to the default
        // branch, which always uses FirebaseMessaging.getInstance().
        if (secondaryFirebaseApp?.get(FirebaseMessaging::class.java) != null) {
            // The token arrives later on the listener, so getDeviceToken returns before
            // TokenResult is called.
            secondaryFirebaseApp.get(FirebaseMessaging::class.java).token.addOnCompleteListener { task ->
                deliverSecondaryToken(result, task)
            }
        } else {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                deliverPrimaryToken(result, task)
            }
        }
    }

    /**
     * This is the version constant of the Play services client library the app was built against,
     * not the version installed on the device.
     */
    override fun getMainServiceVersionNr(): Int {
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
    }

    /**
     * Each path calls onRemoteMessageParsed exactly once, with either a sender and bundle or an
     * error text.
     */
    override fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult) {
        if (remoteMessage is RemoteMessage) {
            val remoteData = remoteMessage.data
            if (remoteData == null) {
                result.onRemoteMessageParsed(null, null, "Received push data is null!")
                return
            }
            val bundle = Bundle()
            // Each data entry is copied as a string, so data {"title": "Hi"} yields a bundle where
            // getString("title") returns "Hi".
            for (key in remoteData.keys) {
                bundle.putString(key, remoteData[key])
            }
            result.onRemoteMessageParsed(remoteMessage.senderId, bundle, null)

        } else {
            result.onRemoteMessageParsed(null, null, "Remote message does not belong to FCM.")
        }
    }

    override fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean {
        // Only FCM messages whose data carries the "_nm" key are treated as Obsalio pushes.
        return remoteMessage is RemoteMessage && remoteMessage.data.containsKey("_nm")
    }

    override fun performLocationOperations(context: Context, shouldUpdateGeofences: Boolean, configGeofenceList: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult) {
        helper.setupGeofences(context, shouldUpdateGeofences, configGeofenceList, logger, locationOperationResult)
    }

    override fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: ObsalioLogger, locationOperationResult: LocationOperationResult) {
        // The inclusive range accepts 1 and 95. A value of 0 or 96 is only logged, and the
        // previous maxRegionCount stays in effect.
        if (activeGeofenceLimit in 1..95) {
            helper.maxRegionCount = activeGeofenceLimit
        } else {
            logger.i("Geofence active limit must be between 1 and 95")
        }
    }

    override fun handleGeofenceTransition(intent: Intent?, geofences: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult) {
        // A null intent and an intent that yields no event both fail with the flag false, while
        // the later failures use onFailure's default for that argument.
        val geofencingEvent = if (intent == null) null else GeofencingEvent.fromIntent(intent)
        if (geofencingEvent == null) {
            locationOperationResult.onFailure("Cannot handle geofence event", false)
            return
        }
        if (geofencingEvent.hasError()) {
            locationOperationResult.onFailure("Geofence transition failure! :: " + geofencingEvent.errorCode)
            return
        }
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
            locationOperationResult.onFailure("Geofence transition failure! Reason: No matching geofence!")
            return
        }
        // The triggering location is stored before any event is prepared.
        helper.updateLocation(geofencingEvent.triggeringLocation, locationOperationResult)
        // Transition types other than DWELL and EXIT fall through and prepare no events.
        when (geofencingEvent.geofenceTransition) {
            // a dwell transition is reported as an ENTER event
            Geofence.GEOFENCE_TRANSITION_DWELL -> {
                for (geofence in triggeringGeofences) {
                    logger.i("Send geofence ENTER event for id = " + geofence.requestId)
                    locationOperationResult.prepareGeofenceEvent(geofence.requestId, GeofenceEventType.ENTER)
                }
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                // The manager's own region emits no EXIT event. The loop reports every other exit
                // first, and monitoring restarts at most once per event afterwards.
                var isControllerRegionTriggered = false
                for (geofence in triggeringGeofences) {
                    if (TextUtils.equals(geofence.requestId, helper.requestId)) {
                        isControllerRegionTriggered = true
                        logger.i("Exited controller region. Restarting geofence monitoring!")
                    } else {
                        logger.i("Send geofence EXIT event for id = " + geofence.requestId)
                        locationOperationResult.prepareGeofenceEvent(geofence.requestId, GeofenceEventType.EXIT)
                    }
                }
                if (isControllerRegionTriggered) {
                    // restart geofence monitoring with the given geofences
                    helper.setupGeofences(helper.context, true, geofences, logger, locationOperationResult)
                }
            }
        }
    }

    override fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult) {
        // Updates are delivered on the calling thread's looper.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        // Threads without a Looper get null here, so no request is made and
        // locationOperationResult is never called.
        val looper = Looper.myLooper()
        val locationClient = helper.locationClient
        if (looper != null && locationClient != null) {
            // LastLocationCallback unregisters itself on its first result, so this yields a single
            // fix.
            locationClient.requestLocationUpdates(locationRequest, LastLocationCallback(helper, locationOperationResult), looper)
        }
    }

    override fun requestInAppReview(activity: Activity, logger: ObsalioLogger) {
        InAppReviewer.instance.requestReview(activity, logger)
    }

    override fun getProvider(): String {
        return "google"
    }

    override fun getMarketUrl(): String {
        // The string ends in a query parameter with no value, so it is only a prefix.
        return "https://play.google.com/store/apps/details?id="
    }

    companion object {
        /**
         * On failure the message is the base text, plus " Reason :: " and the exception's
         * localized message when that is non-empty. For example, a failure with message "X" gives
         * "Token cannot be retrieved for secondary FirebaseApp. Reason :: X".
         */
        private fun deliverSecondaryToken(result: TokenResult, task: Task<String>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.result, null)
            } else {
                val builder = StringBuilder("Token cannot be retrieved for secondary FirebaseApp.")
                val exception = task.exception
                if (exception != null && !TextUtils.isEmpty(exception.localizedMessage)) {
                    builder.append(" Reason :: ").append(exception.localizedMessage)
                }
                result.onTokenReceived(null, builder.toString())
            }
        }

        /**
         * This matches deliverSecondaryToken apart from its base text and its use of
         * exception.message instead of localizedMessage.
         */
        private fun deliverPrimaryToken(result: TokenResult, task: Task<String>) {
            if (task.isSuccessful) {
                result.onTokenReceived(task.result, null)
            } else {
                val builder = StringBuilder("Token cannot be retrieved for FirebaseApp.")
                val exception = task.exception
                if (exception != null && !TextUtils.isEmpty(exception.message)) {
                    builder.append(" Reason :: ").append(exception.message)
                }
                result.onTokenReceived(null, builder.toString())
            }
        }
    }
}
