package app.engagement

import android.Manifest
import com.google.android.gms.location.Geofence
import com.obsalio.Obsalio
import com.obsalio.ObsalioGeofence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.ShadowLocationServices

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Recorder()
    private lateinit var provider: FcmProvider
    private val controlId get() = provider.helper.requestId

    // The device is at 41.0, 29.0; the distance to each region's edge is in its comment.
    private val near = ObsalioGeofence("near", 41.001, 29.0, 50f) // about 61 m
    private val mid = ObsalioGeofence("mid", 41.005, 29.0, 100f) // about 455 m
    private val far = ObsalioGeofence("far", 41.02, 29.0, 200f) // about 2020 m
    private val around = ObsalioGeofence("around", 41.0, 29.0, 1000f) // the device is inside, 1000 m from the edge

    @Before
    fun start() {
        Host.startApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        provider = Obsalio.provider as FcmProvider
        Obsalio.logger = host
        Obsalio.locationResult = host
    }

    private fun monitor(vararg regions: ObsalioGeofence) {
        Obsalio.geofences = mutableListOf(*regions)
        provider.performLocationOperations(app, true, Obsalio.geofences, host, host)
        Host.idle()
    }

    private fun registered(): List<Geofence> = ShadowLocationServices.geofences.values.flatten()

    @Test
    fun monitoringReportsTheLocationAndRegistersRegionsWithARadius() {
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(far, near, ObsalioGeofence("no-radius", 41.0001, 29.0, 0f))
        assertEquals(listOf("location set 41.0,29.0", "location event 41.0,29.0", "i: New geofence list was added to the OS."), host.lines)
        assertEquals(listOf("near", "far"), registered().map { it.requestId })
    }

    @Test
    fun theLimitKeepsTheNearestByEdgeAndAddsAControlRegion() {
        for (limit in listOf(1, 0, 96)) provider.setActiveGeofenceLimit(limit, host, host)
        assertEquals(2, host.lines.count { it == "i: Geofence active limit must be between 1 and 95" })
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(far, around, mid, near)
        assertTrue(host.lines.contains("i: Select nearest 1 regions among total 4 regions."))
        val (control, kept) = registered().partition { it.requestId == controlId }
        assertEquals(listOf("near"), kept.map { it.requestId })
        with(control.single()) {
            assertEquals(41.0, latitude, 0.0)
            assertEquals(29.0, longitude, 0.0)
            assertEquals(61f, radius, 1f)
            assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, transitionTypes)
        }
    }

    @Test
    fun withNoLastFixOneLiveUpdateComesFirst() {
        monitor(near)
        assertTrue(registered().isEmpty())
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        Host.idle()
        assertEquals(listOf("near"), registered().map { it.requestId })
    }

    @Test
    fun withoutBackgroundPermissionOrGeofencingNothingIsRegistered() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(near)
        assertEquals("e: Geofences could not be added. Check for background permissions.", host.lines.last())

        host.lines.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ShadowLocationServices.geofencingAvailable = false
        monitor(near)
        assertEquals("failure: Add Geofence failure. Geofencing is not available on this device now. code:1000", host.lines.last())
        assertTrue(registered().isEmpty())
    }

    @Test
    fun dwellGivesEnterAndExitGivesExitEvents() {
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(near, mid)
        host.lines.clear()
        ShadowLocationServices.fireTransition(app, Geofence.GEOFENCE_TRANSITION_DWELL, listOf("near", "mid"), Host.fix(41.001, 29.0))
        Host.idle()
        ShadowLocationServices.fireTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, listOf("near"), Host.fix(41.003, 29.0))
        Host.idle()
        assertEquals(listOf("ENTER near", "ENTER mid", "EXIT near"), host.lines.filter { it.startsWith("ENTER") || it.startsWith("EXIT") })
        assertEquals("location set 41.003,29.0", host.lines.last { it.startsWith("location set") })
    }

    @Test
    fun leavingTheControlRegionRestartsMonitoringAroundTheNewLocation() {
        provider.setActiveGeofenceLimit(1, host, host)
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(mid, near)
        host.lines.clear()
        ShadowLocationServices.fireTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, listOf("near", controlId), Host.fix(41.005, 29.0))
        Host.idle()
        assertEquals(listOf("EXIT near"), host.lines.filter { it.startsWith("EXIT") })
        assertTrue(host.lines.contains("i: Exited controller region. Restarting geofence monitoring!"))
        val (control, kept) = registered().partition { it.requestId == controlId }
        assertEquals(listOf("mid"), kept.map { it.requestId })
        assertEquals(41.005, control.single().latitude, 0.0)
    }

    @Test
    fun badTransitionIntentsAreFailures() {
        provider.handleGeofenceTransition(null, emptyList(), host, host)
        assertEquals(listOf("failure (false): Cannot handle geofence event"), host.lines)
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        monitor(near)
        host.lines.clear()
        ShadowLocationServices.fireError(app, 1000)
        Host.idle()
        assertEquals(listOf("failure: Geofence transition failure! :: 1000"), host.lines)
    }

    @Test
    fun lastLocationIsSavedOnceThenUpdatesStop() {
        provider.retrieveLastLocationAndSave(host)
        ShadowLocationServices.location = Host.fix(41.0, 29.0)
        Host.idle()
        ShadowLocationServices.location = Host.fix(41.5, 29.5)
        Host.idle()
        assertEquals(listOf("location set 41.0,29.0"), host.lines)
    }
}
