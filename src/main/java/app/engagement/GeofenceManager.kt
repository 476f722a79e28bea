/*
 * Registers circular regions with Play Services geofencing, with every transition delivered
 * through one broadcast PendingIntent to ObsalioGeofenceReceiver. A call to setupGeofences sets
 * the enabled gate and starts addGeofencesWhenLocated. That step finds a location from the cached
 * value or the last known fix, or else starts active updates through GeofenceLocationCallback.
 * addGeofencesIfPermitted then checks background permission and removes everything registered
 * under the pending intent. Only after that removal completes does it sort regions by edge
 * distance, keep the nearest maxRegionCount, add an exit-only control region when regions were
 * dropped, and register the rest. lastLocation is the shared state read by sorting and control
 * sizing, and failures go to both the logger and geofenceCallback.
 */
package app.engagement

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioGeofence
import com.obsalio.ObsalioGeofenceReceiver
import com.obsalio.ObsalioLogger
import com.obsalio.nmfcm.R
import java.util.Collections
import kotlin.math.abs

class GeofenceManager(val context: Context) {

    /**
     * Initial value of maxRegionCount; a list longer than the limit gets cut to its nearest
     * regions plus one control region.
     */
    private val defaultRegionLimit = 90
    /**
     * Milliseconds given to setNotificationResponsiveness for each region, letting alerts be
     * batched up to 20 s late.
     */
    private val notificationResponsiveness = 20000
    /**
     * Milliseconds the device must stay inside a region before a dwell transition is reported.
     */
    private val loiteringDelay = 20000
    /**
     * Request id of the control region; it shares the pending intent with the ordinary regions, so
     * removeGeofences clears it along with them.
     */
    val requestId = "netmeraGeofenceRequestId313"
    /**
     * Update timing in milliseconds, used only when no last known location exists: a 10 s interval
     * with updates no closer than 2 s.
     */
    private val locationInterval: Long = 10000
    private val fastestInterval: Long = 2000
    /**
     * Set only through updateLocation, which rejects out-of-range coordinates; read when sorting
     * and sizing the control region.
     */
    private var lastLocation: Location? = null
    var locationClient: FusedLocationProviderClient? = null
    private var geofencePendingIntent: PendingIntent? = null
    /**
     * Gate for addGeofencesIfPermitted; it is true when either the current call or the stored
     * preference enables geofences.
     */
    private var geofencesEnabled = false
    /**
     * Public and mutable, so callers can change how many of the nearest regions get registered.
     */
    var maxRegionCount = defaultRegionLimit
    private val preferences = PrefStore(context)
    /**
     * Suffixes that tell add failures from remove failures when the exception is not an
     * ApiException.
     */
    private val addErrorCode = "01"
    private val removeErrorCode = "02"

    init {
        locationClient = LocationServices.getFusedLocationProviderClient(context)
        val intent: Intent = Intent(context, ObsalioGeofenceReceiver::class.java)
        // Adds and removes reuse this one pending intent. Geofencing needs it to be mutable so the
        // system can attach transition data, and FLAG_UPDATE_CURRENT reuses any existing intent
        // with request code 313.
        geofencePendingIntent =
            PendingIntent.getBroadcast(
                context,
                313,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
    }

    /**
     * Only an enabled value of true starts registration. With false and a stored true flag, the
     * gate stays open, but this call registers nothing.
     */
    fun setupGeofences(
        context: Context,
        enabled: Boolean,
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        // Stored boolean under key "a1", read as false when it is absent.
        val prevFlag = preferences.prefs.getBoolean("a1", false)
        geofencesEnabled = enabled || prevFlag

        if (enabled) {
            addGeofencesWhenLocated(geofenceList, logger, geofenceCallback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun addGeofencesWhenLocated(
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        // A cached location skips the lookup. Otherwise the last known fix is fetched
        // asynchronously, and the rest of the work runs later in its listeners.
        if (lastLocation == null) {
            locationClient?.lastLocation?.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    // updateLocation can reject the fix. In that case lastLocation stays null,
                    // prepareLocationEvent receives null, and sorting reports a failure instead of
                    // ordering the list.
                    updateLocation(location, geofenceCallback)
                    geofenceCallback.prepareLocationEvent(lastLocation)
                    addGeofencesIfPermitted(geofenceList, logger, geofenceCallback)
                } else {
                    // With no last known fix, active updates are started, and
                    // GeofenceLocationCallback receives this manager along with the same list,
                    // logger and callback.
                    startLocationUpdates(geofenceList, logger, geofenceCallback)
                }
            }?.addOnFailureListener { e ->
                geofenceCallback.onFailure("Last location cannot be retrieved. Reason :: " + e.localizedMessage)
            }
        } else {
            addGeofencesIfPermitted(geofenceList, logger, geofenceCallback)
        }
    }

    fun addGeofencesIfPermitted(
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        // From Android 10, background location is a separate permission. Without it nothing is
        // removed or added, and only the logger hears about it, not geofenceCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isPermissionGranted =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) ==
                        PackageManager.PERMISSION_GRANTED
            if (!isPermissionGranted) {
                val msg = "Geofences could not be added. Check for background permissions."
                logger.e(msg)
                return
            }
        }
        // Regions are removed first and the new set is built only in the completion listener, so
        // old and new lists never overlap. A failed removal adds nothing, and an empty list ends
        // with nothing registered.
        if (geofencesEnabled) {
            removeGeofences(OnCompleteListener { task ->
                if (task.isSuccessful && geofenceList.isNotEmpty()) {
                    // Sorts the caller's list in place, nearest edge first, so the subList below
                    // keeps the closest regions.
                    sortByDistance(geofenceList, geofenceCallback)
                    var allGeofences = geofenceList
                    // Example: 120 regions with maxRegionCount 90 keep the first 90 after sorting,
                    // plus one control region.
                    if (allGeofences.size > maxRegionCount) {
                        //Create controller geofence
                        val total = allGeofences.size
                        logger.i("Select nearest $maxRegionCount regions among total $total regions.")
                        allGeofences = allGeofences.subList(0, maxRegionCount)

                        val controlGeofence: GeofencingRequest?
                        if (lastLocation == null) {
                            geofenceCallback.onFailure("Controller region cannot be created because location is not known!",false)
                            controlGeofence = null
                        } else {
                            // The control region is centred on the device, with a radius equal to
                            // the largest edge distance among the kept regions. Leaving it means
                            // the kept set may no longer be the nearest. Example: edge distances
                            // of 300, 1200 and 800 m give a radius of 1200 m.
                            var maxRadius: Float = Float.MIN_VALUE
                            for (geofence in allGeofences) {
                                val center = Location("")
                                center.latitude = geofence.latitude
                                center.longitude = geofence.longitude
                                // The abs call also scores a region the device is inside by its
                                // distance to the edge. A device 50 m from the centre of a 200 m
                                // region scores 150.
                                val distance = abs(lastLocation!!.distanceTo(center) - geofence.radius)
                                if (distance > maxRadius) {
                                    maxRadius = distance
                                }
                            }
                            val geofence =
                                Geofence.Builder().setRequestId(requestId)
                                    .setCircularRegion(
                                        lastLocation!!.latitude,
                                        lastLocation!!.longitude,
                                        maxRadius
                                    )
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                    .build()
                            controlGeofence =
                                GeofencingRequest.Builder().setInitialTrigger(
                                    GeofencingRequest.INITIAL_TRIGGER_DWELL
                                ).addGeofence(geofence).build()
                        }
                        // setFlag(true) is called as soon as the add is started, not after it
                        // succeeds; a missing location stores false.
                        if (controlGeofence != null) {
                            addGeofences(controlGeofence, true, logger, geofenceCallback)
                            preferences.setFlag(true)
                        } else {
                            preferences.setFlag(false)
                        }
                    }
                    val geoList = ArrayList<Geofence>()
                    allGeofences.forEach { r ->
                        if(r.radius>0) {
                            val geo =
                                Geofence.Builder().setRequestId(r.id)
                                    .setCircularRegion(r.latitude, r.longitude, r.radius)
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(
                                        Geofence.GEOFENCE_TRANSITION_EXIT or
                                                Geofence.GEOFENCE_TRANSITION_DWELL
                                    )
                                    .setNotificationResponsiveness(notificationResponsiveness)
                                    .setLoiteringDelay(loiteringDelay)
                                    .build()
                            geoList.add(geo)
                        }
                    }
                    // If every kept region was skipped, no request is made, since a
                    // GeofencingRequest needs at least one geofence.
                    if (geoList.size!=0){
                        val geofencingRequest =
                            GeofencingRequest.Builder().setInitialTrigger(
                                GeofencingRequest.INITIAL_TRIGGER_DWELL
                            )
                                .addGeofences(geoList).build()
                        addGeofences(geofencingRequest, false, logger, geofenceCallback)
                    }
                }
            }, logger, geofenceCallback)
        }
    }

    /**
     * Orders regions by the distance from lastLocation to each region's edge. With no location the
     * list keeps its original order, so the cut to maxRegionCount is not by nearness.
     */
    private fun sortByDistance(
        geofenceList: List<ObsalioGeofence>,
        geofenceCallback: LocationOperationResult
    ) {
        if (lastLocation == null) {
            geofenceCallback.onFailure("Geofence regions cannot be sorted because location is not known!",false)
            return
        }
        Collections.sort(
            geofenceList,
            Comparator<ObsalioGeofence> { geofence0, geofence1 ->
                val center0 = Location("")
                center0.latitude = geofence0.latitude
                center0.longitude = geofence0.longitude

                val center1 = Location("")
                center1.latitude = geofence1.latitude
                center1.longitude = geofence1.longitude

                // Example: a 100 m region 400 m away scores 300 and a 1000 m region 1500 m away
                // scores 500, so the first sorts ahead.
                val difference0 = abs(lastLocation!!.distanceTo(center0) - geofence0.radius)
                val difference1 = abs(lastLocation!!.distanceTo(center1) - geofence1.radius)
                when {
                    difference0 > difference1 -> {
                        1
                    }
                    difference0 < difference1 -> {
                        -1
                    }
                    else -> {
                        0
                    }
                }
            })
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(
        geofenceList: List<ObsalioGeofence>,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        //Request location updates since no last location is known
        val locRequest = LocationRequest.create()
        locRequest.interval = locationInterval
        locRequest.fastestInterval = fastestInterval
        locRequest.priority =
            LocationRequest.PRIORITY_HIGH_ACCURACY
        // Updates are delivered on the calling thread's Looper. On a thread without one, nothing
        // is requested and nothing is reported.
        val looper = Looper.myLooper()
        val locationCallback = GeofenceLocationCallback(
            this,
            geofenceCallback,
            geofenceList,
            logger
        )
        if (looper != null && locationClient != null) {
            locationClient?.requestLocationUpdates(locRequest, locationCallback, looper)
        }
    }

    /**
     * Public so the location callback can feed in fixes. Null or out-of-range coordinates are
     * ignored without notifying geofenceCallback.
     */
    fun updateLocation(location: Location?, geofenceCallback: LocationOperationResult) {
        if (location != null) {
            // Example: a latitude of 95 returns here, and lastLocation keeps its previous value.
            if (location.latitude < -90 || location.latitude > 90 || location.longitude < -180 || location.longitude > 180) return
            lastLocation = location
            geofenceCallback.onLocationShouldBeSet(location)
        }
    }

    @SuppressLint("MissingPermission")
    private fun addGeofences(
        geofencingRequest: GeofencingRequest,
        isControlGeofence: Boolean,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        // Registration is asynchronous. Task failures reach the failure listener, while exceptions
        // thrown while getting the client or starting the call reach the catch.
        try {
            val geoClient = LocationServices.getGeofencingClient(context)
            // A null pending intent means nothing is registered and nothing is reported.
            if (geofencePendingIntent != null) {
                geoClient.addGeofences(geofencingRequest, geofencePendingIntent!!)
                    .addOnSuccessListener {
                        val msg =
                            if (isControlGeofence) "Control geofence was added!" else "New geofence list was added to the OS."
                        logger.i(msg)
                    }
                    .addOnFailureListener(OnFailureListener { e ->
                        var err: String
                        // ApiException status codes become localized text. Any other exception
                        // gets the generic text with code 01 and its class name.
                        if (e is ApiException) {
                            err = getStatusMessage(context, e.statusCode)
                            logger.e("Geofences could not be added. Check for background permissions.\n$err")
                        } else {
                            val msg = context.getString(R.string.nmfcm_geo_unknown_error)
                            err = "$msg code:$addErrorCode"
                            if (e != null) {
                                err += ", " + e.javaClass.simpleName
                            }
                            logger.e("Geofences could not be added. \n ${e.localizedMessage}")
                        }
                        geofenceCallback.onFailure("Add Geofence failure. $err")
                    })
            }
        } catch (e: Exception) {
            geofenceCallback.onFailure("Add Geofence exception was caught. Geofence monitoring cannot be started.\n"+e.localizedMessage)
        }
    }

    private fun removeGeofences(
        onCompleteListener: OnCompleteListener<Void>,
        logger: ObsalioLogger,
        geofenceCallback: LocationOperationResult
    ) {
        try {
            val geofencingClient = LocationServices.getGeofencingClient(context)
            // Removes every geofence tied to the pending intent, control region included. The
            // given listener runs on both success and failure, which is why the caller checks
            // isSuccessful.
            if (geofencePendingIntent != null) {
                geofencingClient.removeGeofences(
                    geofencePendingIntent!!
                ).addOnCompleteListener(onCompleteListener)
                    .addOnFailureListener { e ->
                        var err: String
                        // Uses the same error mapping as adding, with code 02 for errors that are
                        // not ApiException.
                        if (e is ApiException) {
                            err = getStatusMessage(context, e.statusCode)
                            logger.e("Geofence monitoring cannot be removed. \n$err")
                        } else {
                            val msg = context.getString(R.string.nmfcm_geo_unknown_error)
                            err = "$msg code:$removeErrorCode"
                            if (e != null) {
                                err += ", " + e.javaClass.simpleName
                            }
                            logger.e("Geofence monitoring cannot be removed. \n$e")
                        }
                        geofenceCallback.onFailure("Geofence removing was failed. $err")
                    }
            }
        } catch (e: Exception) {
            geofenceCallback.onFailure("Geofence removing was failed. Geofence monitoring cannot be removed. \n"+e.localizedMessage)
        }
    }

    /**
     * Codes without a string of their own get the generic text with a numeric suffix, and unlisted
     * codes return only the generic text.
     */
    private fun getStatusMessage(context: Context, statusCode: Int): String {
        // Example: GEOFENCE_REQUEST_TOO_FREQUENT yields the generic text followed by " code:1005".
        return when (statusCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> {
                context.getString(R.string.nmfcm_geo_not_available) + " code:1000"
            }
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> {
                context.getString(R.string.nmfcm_geo_too_many_geofences) + " code:1001"
            }
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> {
                context.getString(R.string.nmfcm_geo_too_many_pending_intents) + " code:1002"
            }
            GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> {
                context.getString(R.string.nmfcm_geo_unknown_error) + " code:1004"
            }
            GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> {
                context.getString(R.string.nmfcm_geo_unknown_error) + " code:1005"
            }
            else -> context.getString(R.string.nmfcm_geo_unknown_error)
        }
    }
}
