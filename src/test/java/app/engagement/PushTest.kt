package app.engagement

import android.app.Application
import android.content.res.Resources
import com.obsalio.Obsalio
import com.obsalio.nmfcm.NMFirebaseService
import com.obsalio.nmfcm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.ShadowFirebaseMessaging
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val recorder = Recorder()
    private lateinit var provider: FcmProvider

    @Before
    fun start() {
        Host.startApp()
        Host.initFirebase(RuntimeEnvironment.getApplication())
        provider = Obsalio.provider as FcmProvider
    }

    @Test
    fun deviceTokenComesFromTheDefaultAppAndStaysTheSame() {
        provider.getDeviceToken("1234567890", recorder)
        provider.getDeviceToken("1234567890", recorder)
        Host.idle()
        assertEquals(2, recorder.lines.size)
        assertTrue(recorder.lines[0].matches(Regex("token [0-9a-f-]{36}, error null")))
        assertEquals(recorder.lines[0], recorder.lines[1])
    }

    @Test
    fun deviceTokenFailureGivesTheReason() {
        ShadowFirebaseMessaging.reachable = false
        provider.getDeviceToken("1234567890", recorder)
        Host.idle()
        assertEquals(listOf("token null, error Token cannot be retrieved for FirebaseApp. Reason :: SERVICE_NOT_AVAILABLE"), recorder.lines)
    }

    @Test
    fun hostPushComesBackAsItsDataWithTheSender() {
        Robolectric.setupService(NMFirebaseService::class.java).onMessageReceived(Host.push("_nm" to "{\"id\":7}", "title" to "Hi"))
        Host.waitFor { Obsalio.pushes.isNotEmpty() }
        val (sender, bundle) = Obsalio.pushes.single()
        assertEquals("1234567890", sender)
        assertEquals(setOf("_nm", "title"), bundle!!.keySet())
        assertEquals("{\"id\":7}", bundle.getString("_nm"))
    }

    @Test
    fun onlyFcmMessagesWithNmAreTheHosts() {
        assertTrue(provider.isObsalioRemoteMsg(Host.push("_nm" to "1")))
        assertFalse(provider.isObsalioRemoteMsg(Host.push("title" to "Hi")))
        assertFalse(provider.isObsalioRemoteMsg("_nm"))
        provider.getBundleFromRemoteMsg("_nm", recorder)
        assertEquals(listOf("push from null null, error Remote message does not belong to FCM."), recorder.lines)
    }

    @Test
    fun newTokenReachesTheHost() {
        Robolectric.setupService(NMFirebaseService::class.java).onNewToken("new-token")
        Host.waitFor { Obsalio.pushToken == "new-token" }
    }

    @Test
    @Config(application = SecondaryAppNamed::class)
    fun anUninitializedSecondaryAppIsNoSecondaryApp() {
        provider.getDeviceToken("1234567890", recorder)
        Host.idle()
        assertTrue(recorder.lines.single().matches(Regex("token [0-9a-f-]{36}, error null")))

        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            Robolectric.setupService(NMFirebaseService::class.java).onNewToken("new-token")
            Host.waitFor { crashes.isNotEmpty() || Obsalio.tokens.size == 2 }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(listOf("new-token", "new-token"), Obsalio.tokens)
    }
}

/** An app whose resources name a secondary Firebase app that it never initialized. */
class SecondaryAppNamed : Application() {
    private val named by lazy {
        val base = super.getResources()
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (name == "secondaryFirebaseAppName") R.string.nmfcm_geo_unknown_error
                else super.getIdentifier(name, defType, defPackage)
        }
    }

    override fun getResources(): Resources = named
}
