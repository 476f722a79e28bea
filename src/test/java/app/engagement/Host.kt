package app.engagement

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.obsalio.Obsalio
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.device.ShadowFirebaseMessaging
import stubs.device.ShadowGoogleApiAvailability
import stubs.device.ShadowLocationServices
import stubs.device.ShadowReviewManagerFactory

/** Plays the host app: starts it as Android does, through the manifest's InitializationProvider. */
object Host {
    /**
     * The device has Play services, reaches the Firebase backend, has the Play Store and a location
     * service with no fix yet, unless the caller says otherwise.
     */
    fun startApp(playServices: Boolean = true) {
        ShadowGoogleApiAvailability.installed = playServices
        ShadowFirebaseMessaging.reachable = true
        ShadowFirebaseMessaging.tokens.clear()
        ShadowReviewManagerFactory.playStore = true
        ShadowLocationServices.reset()
        // AppInitializer remembers what it ran for the whole process; a new start forgets it.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Obsalio.initialized = false
        Obsalio.provider = null
        Obsalio.tokens.clear()
        Obsalio.pushes.clear()
        Obsalio.events.clear()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obsalio.nmfcm.androidx-startup")
    }

    /** The app's own Firebase configuration, as its build would give it. */
    fun initFirebase(context: Context) {
        FirebaseApp.clearInstancesForTest()
        val options = FirebaseOptions.Builder()
            .setApplicationId("1:1234567890:android:0123456789abcdef")
            .setApiKey("AIzaSyA-example-key-0123456789abcdefghi")
            .setProjectId("nmfcm-example")
            .setGcmSenderId("1234567890")
            .build()
        FirebaseApp.initializeApp(context, options)
    }

    /** A push as the Firebase backend delivers it: its sender and its data. */
    fun push(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("from", "1234567890")
        putString("google.c.sender.id", "1234567890")
        data.forEach { (key, value) -> putString(key, value) }
    })

    /** A location fix at [latitude], [longitude]. */
    fun fix(latitude: Double, longitude: Double) = Location("fused").apply {
        this.latitude = latitude
        this.longitude = longitude
    }

    /** Runs what the main looper has been given, such as task listeners. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits, five seconds at most, for work on another thread. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
}
