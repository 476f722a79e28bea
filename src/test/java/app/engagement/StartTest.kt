package app.engagement

import com.obsalio.Obsalio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        Host.startApp(playServices = false)
        assertNull(Obsalio.provider)
        assertEquals(
            listOf("Obsalio FCM Component was NOT initialized. Reason :: GooglePlayServices are not available on device."),
            Host.logged("NMProvider")
        )
    }
}
