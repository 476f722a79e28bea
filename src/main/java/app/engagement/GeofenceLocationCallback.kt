/*
 * Acts as a one-shot location callback for geofence setup. On its first result it unregisters from
 * helper's location client, stores the location, emits a location event and asks the manager to
 * register geofenceList.
 */
package app.engagement

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioLogger

class GeofenceLocationCallback(
    private val helper: GeofenceManager,
    private val locationOperationResult: LocationOperationResult,
    private val geofenceList: List<ObsalioGeofence>,
    private val logger: ObsalioLogger
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Unregistering first makes this callback run once, so the geofences are added once per
        // request.
        helper.locationClient?.removeLocationUpdates(this)
        helper.updateLocation(locationResult.lastLocation, locationOperationResult)
        locationOperationResult.prepareLocationEvent(locationResult.lastLocation)
        helper.addGeofencesIfPermitted(geofenceList, logger, locationOperationResult)
    }
}
