// Stand-in for the host SDK (com.obsalio), which is served nowhere: the provider contract and the
// result callbacks that the host hands to it, with only the members that this plug-in calls.
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle

interface NMProviderComponent {
    fun getDeviceToken(senderId: String, result: TokenResult)
    fun getMainServiceVersionNr(): Int
    fun getBundleFromRemoteMsg(remoteMessage: Any?, result: RemoteMessageResult)
    fun isObsalioRemoteMsg(remoteMessage: Any?): Boolean
    fun performLocationOperations(context: Context, shouldUpdateGeofences: Boolean, configGeofenceList: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun setActiveGeofenceLimit(activeGeofenceLimit: Int, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun handleGeofenceTransition(intent: Intent?, geofences: List<ObsalioGeofence>, logger: ObsalioLogger, locationOperationResult: LocationOperationResult)
    fun retrieveLastLocationAndSave(locationOperationResult: LocationOperationResult)
    fun requestInAppReview(activity: Activity, logger: ObsalioLogger)
    fun getProvider(): String
    fun getMarketUrl(): String
}

interface TokenResult {
    fun onTokenReceived(token: String?, error: String?)
}

interface RemoteMessageResult {
    fun onRemoteMessageParsed(senderId: String?, bundle: Bundle?, error: String?)
}

interface LocationOperationResult {
    fun onFailure(message: String)
    fun onFailure(message: String, report: Boolean)
    fun prepareGeofenceEvent(id: String, type: GeofenceEventType)
    fun prepareLocationEvent(location: Location?)
    fun onLocationShouldBeSet(location: Location)
}

interface ObsalioLogger {
    fun i(message: String)
    fun e(message: String)
}

data class ObsalioGeofence(val id: String, val latitude: Double, val longitude: Double, val radius: Float)

enum class GeofenceEventType { ENTER, EXIT }

data class ObsalioLogEvent(val name: String, val message: String)
