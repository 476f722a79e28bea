// Stand-in for the Google Play services app of a device, which Robolectric has none of: answers
// whether it is installed. A Robolectric shadow, named in robolectric.properties.
package stubs.device

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (installed) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    companion object {
        /** The device has Play services unless a test's own call says it has none. */
        @JvmStatic var installed = true
    }
}
