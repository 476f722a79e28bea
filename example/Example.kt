// The example: plays the host app under Robolectric and shows what the provider does, with input of its own.
// Run by the README's example command; not part of the test run.
import android.Manifest
import android.app.Activity
import app.engagement.Host
import app.engagement.Recorder
import com.google.android.gms.location.Geofence
import com.obsalio.Obsalio
import com.obsalio.ObsalioGeofence
import com.obsalio.nmfcm.NMFirebaseService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.ShadowLocationServices

@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(title: String, host: Recorder) {
        println("$title:")
        host.lines.forEach { println("  $it") }
        host.lines.clear()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's InitializationProvider at app start.
        Host.startApp()
        println("Registration: " + Host.logged("NMProvider"))
        val provider = Obsalio.provider ?: return
        // The provider's facts.
        println("Provider: ${provider.getProvider()}, market: ${provider.getMarketUrl()}, Play services version: ${provider.getMainServiceVersionNr()}")

        // The app configures Firebase as its build would, then the host asks for the token.
        val host = Recorder()
        Host.initFirebase(app)
        provider.getDeviceToken("1234567890", host)
        Host.idle()
        show("Device token", host)

        // Firebase hands a push to the service; the host keeps its own.
        val service = Robolectric.setupService(NMFirebaseService::class.java)
        service.onMessageReceived(Host.push("_nm" to "{\"campaign\":42}", "title" to "Spring sale"))
        Host.waitFor { Obsalio.pushes.isNotEmpty() }
        println("Push the host received (sender, data): ${Obsalio.pushes}")

        // Firebase hands the service a new token.
        service.onNewToken("example-refreshed-token")
        Host.waitFor { Obsalio.pushToken == "example-refreshed-token" }
        println("The host's push token: ${Obsalio.pushToken}")

        // The host sets how many regions to watch; 120 is out of bounds.
        provider.setActiveGeofenceLimit(2, host, host)
        provider.setActiveGeofenceLimit(120, host, host)
        show("Active geofence limit", host)

        // The user granted background location, the device is in the old town, the host has three regions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Obsalio.logger = host
        Obsalio.locationResult = host
        Obsalio.geofences = mutableListOf(
            ObsalioGeofence("tower", 41.0256, 28.9741, 80f),
            ObsalioGeofence("museum", 41.0086, 28.9802, 150f),
            ObsalioGeofence("market", 41.0106, 28.9681, 200f)
        )
        ShadowLocationServices.location = Host.fix(41.0082, 28.9784)
        provider.performLocationOperations(app, true, Obsalio.geofences, host, host)
        Host.idle()
        show("Geofence monitoring", host)
        println("  registered: " + ShadowLocationServices.geofences.values.flatten().map { "${it.requestId} (${it.radius.toInt()} m)" })

        // The device lingers in the museum region, then leaves it.
        ShadowLocationServices.fireTransition(app, Geofence.GEOFENCE_TRANSITION_DWELL, listOf("museum"), Host.fix(41.0086, 28.9802))
        Host.idle()
        ShadowLocationServices.fireTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, listOf("museum"), Host.fix(41.0110, 28.9850))
        Host.idle()
        show("Geofence transitions", host)

        // The host saves the device's location.
        provider.retrieveLastLocationAndSave(host)
        Host.idle()
        show("Last location", host)

        // The host asks for an in-app review from a running activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        provider.requestInAppReview(activity, host)
        Host.idle()
        show("In-app review", host)
    }
}
