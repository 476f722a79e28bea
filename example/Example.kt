// The example: plays the host app under Robolectric and shows each job with input of its own.
// Run by the README's example command; not part of the test run.
import app.engagement.Host
import com.obsalio.Obsalio
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // J1: Android creates the manifest's InitializationProvider at app start.
        Host.startApp()
        println("J1 registration: " + Host.logged("NMProvider"))
        val provider = Obsalio.provider ?: return
        // J10: the provider's facts.
        println("J10 provider: ${provider.getProvider()}, market: ${provider.getMarketUrl()}, Play services version: ${provider.getMainServiceVersionNr()}")
    }
}
