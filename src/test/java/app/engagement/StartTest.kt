package app.engagement

import com.obsalio.Obsalio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowGoogleApiAvailability

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartRegistersTheProviderWithPlayServices() {
        Host.startApp()
        assertEquals("google", Obsalio.provider?.getProvider())
        assertEquals(listOf("Obsalio FCM Component was initialized."), Host.logged("NMProvider"))
    }

    @Test
    fun appStartRegistersNothingWithoutPlayServices() {
        ShadowGoogleApiAvailability.installed = false
        Host.startApp()
        assertNull(Obsalio.provider)
        assertEquals(
            listOf("Obsalio FCM Component was NOT initialized. Reason :: GooglePlayServices are not available on device."),
            Host.logged("NMProvider")
        )
    }
}
