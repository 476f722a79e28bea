package app.engagement

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.obsalio.Obsalio
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/** Plays the host app: starts it as Android does, through the manifest's InitializationProvider. */
object Host {
    fun startApp() {
        // AppInitializer remembers what it ran for the whole process; a new start forgets it.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Obsalio.initialized = false
        Obsalio.provider = null
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obsalio.nmfcm.androidx-startup")
    }

    fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
}
