// Stand-in for the location service of a device, which Robolectric has none of: LocationServices
// hands out one in-process device's fused location and geofencing clients. The device has a
// location that the caller sets (none at first) and delivers it to those waiting for updates; it
// keeps the geofences registered for each PendingIntent and fires their transitions as a phone does.
// A Robolectric shadow, named in robolectric.properties.
package stubs.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val waiting = LinkedHashMap<LocationCallback, Looper>()

        /** The geofences registered for each PendingIntent. */
        @JvmStatic val geofences = LinkedHashMap<PendingIntent, MutableList<Geofence>>()

        /** Geofencing works unless a caller turns it off, as a phone's location setting does. */
        @JvmStatic var geofencingAvailable = true

        /** Where the device is; a new fix goes to everyone waiting for updates. */
        @JvmStatic var location: Location? = null
            set(value) {
                field = value
                if (value != null) waiting.forEach { (callback, looper) -> deliver(callback, looper, value) }
            }

        /** A new device: no location, no one waiting, no geofences, geofencing on. */
        @JvmStatic
        fun reset() {
            location = null
            waiting.clear()
            geofences.clear()
            geofencingAvailable = true
        }

        private fun deliver(callback: LocationCallback, looper: Looper, fix: Location) {
            Handler(looper).post {
                if (waiting.containsKey(callback)) callback.onLocationResult(LocationResult.create(listOf(fix)))
            }
        }

        private val done: Task<Void> get() = Tasks.forResult(null)

        private inline fun <reified T> client(crossinline answer: (Method, Array<Any?>) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
                answer(method, args ?: emptyArray())
            } as T

        private fun unsupported(method: Method): Nothing =
            throw UnsupportedOperationException("the device does not simulate ${method.name}")

        @Implementation @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client { method, args ->
            when {
                method.name == "getLastLocation" && args.isEmpty() -> Tasks.forResult(location)
                method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                    val callback = args[1] as LocationCallback
                    val looper = args[2] as Looper
                    waiting[callback] = looper
                    location?.let { deliver(callback, looper, it) }
                    done
                }
                method.name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                    waiting.remove(args[0])
                    done
                }
                else -> unsupported(method)
            }
        }

        @Implementation @JvmStatic
        fun getGeofencingClient(context: Context): GeofencingClient = client { method, args ->
            when {
                method.name == "addGeofences" && !geofencingAvailable ->
                    Tasks.forException<Void>(ApiException(Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)))
                method.name == "addGeofences" -> {
                    geofences.getOrPut(args[1] as PendingIntent) { mutableListOf() } += (args[0] as GeofencingRequest).geofences
                    done
                }
                method.name == "removeGeofences" && args[0] is PendingIntent -> {
                    geofences.remove(args[0])
                    done
                }
                else -> unsupported(method)
            }
        }

        /** The device sees a [transition] of the registered geofences [ids] at [at]. */
        @JvmStatic
        fun fireTransition(context: Context, transition: Int, ids: List<String>, at: Location) {
            for ((pendingIntent, registered) in geofences.toList()) {
                val triggering = registered.filter { it.requestId in ids }
                if (triggering.isEmpty()) continue
                val list = ArrayList(triggering.map { geofence ->
                    val parcel = Parcel.obtain()
                    (geofence as Parcelable).writeToParcel(parcel, 0)
                    parcel.marshall().also { parcel.recycle() }
                })
                pendingIntent.send(context, 0, Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", transition)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", at))
            }
        }

        /** The device tells every registered PendingIntent of an error, such as geofencing turned off. */
        @JvmStatic
        fun fireError(context: Context, code: Int) {
            geofences.keys.toList().forEach { it.send(context, 0, Intent().putExtra("gms_error_code", code)) }
        }
    }
}
