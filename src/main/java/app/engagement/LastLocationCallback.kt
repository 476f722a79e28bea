/*
 * Acts as a one-shot callback for retrieveLastLocationAndSave. On the first result it unregisters
 * from helper's location client and hands the last location to GeofenceManager.updateLocation.
 */
package app.engagement

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.obsalio.LocationOperationResult

class LastLocationCallback(
    private val helper: GeofenceManager,
    private val locationOperationResult: LocationOperationResult
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        helper.locationClient?.removeLocationUpdates(this)
        helper.updateLocation(locationResult.lastLocation, locationOperationResult)
    }
}
