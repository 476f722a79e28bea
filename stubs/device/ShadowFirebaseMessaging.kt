// Stand-in for the Firebase Messaging backend behind Google Play services, which cannot be reached
// here: FirebaseMessaging.getToken() alone, the rest of FirebaseMessaging stays real. It issues one
// random registration token for each FirebaseApp, or fails as a phone does when the backend is out
// of reach. A Robolectric shadow, named in robolectric.properties.
package stubs.device

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @RealObject
    private lateinit var messaging: FirebaseMessaging

    @Implementation
    fun getToken(): Task<String> {
        if (!reachable) return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
        val app: FirebaseApp = ReflectionHelpers.getField(messaging, "firebaseApp")
        return Tasks.forResult(tokens.getOrPut(app.name) { UUID.randomUUID().toString() })
    }

    companion object {
        /** The tokens issued, by FirebaseApp name; a new app start forgets them. */
        @JvmStatic val tokens = ConcurrentHashMap<String, String>()

        /** The backend answers unless a test's own call says it is out of reach. */
        @JvmStatic var reachable = true
    }
}
