// The example: plays the host app under Robolectric and shows each job with input of its own.
// Run by the README's example command; not part of the test run.
import android.app.Activity
import app.engagement.Host
import app.engagement.Recorder
import com.obsalio.Obsalio
import com.obsalio.nmfcm.NMFirebaseService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(job: String, host: Recorder) {
        println("$job:")
        host.lines.forEach { println("  $it") }
        host.lines.clear()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // J1: Android creates the manifest's InitializationProvider at app start.
        Host.startApp()
        println("J1 registration: " + Host.logged("NMProvider"))
        val provider = Obsalio.provider ?: return
        // J10: the provider's facts.
        println("J10 provider: ${provider.getProvider()}, market: ${provider.getMarketUrl()}, Play services version: ${provider.getMainServiceVersionNr()}")

        // J2: the app configures Firebase as its build would, then the host asks for the token.
        val host = Recorder()
        Host.initFirebase(app)
        provider.getDeviceToken("1234567890", host)
        Host.idle()
        show("J2 device token", host)

        // J3: Firebase hands a push to the service; the host keeps its own.
        val service = Robolectric.setupService(NMFirebaseService::class.java)
        service.onMessageReceived(Host.push("_nm" to "{\"campaign\":42}", "title" to "Spring sale"))
        Host.waitFor { Obsalio.pushes.isNotEmpty() }
        println("J3 push the host received (sender, data): ${Obsalio.pushes}")

        // J4: Firebase hands the service a new token.
        service.onNewToken("example-refreshed-token")
        Host.waitFor { Obsalio.pushToken == "example-refreshed-token" }
        println("J4 the host's push token: ${Obsalio.pushToken}")

        // J9: the host asks for an in-app review from a running activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        provider.requestInAppReview(activity, host)
        Host.idle()
        show("J9 in-app review", host)
    }
}
