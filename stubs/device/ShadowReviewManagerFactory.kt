// Stand-in for the Play Store app of a device, which Robolectric has none of: while the device has
// it, ReviewManagerFactory hands out the review library's own FakeReviewManager; without it, the real
// factory's manager, whose request fails as it does on a phone with no Play Store. A Robolectric
// shadow, named in robolectric.properties.
package stubs.device

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        /** The device has the Play Store unless a test's own call says it has none. */
        @JvmStatic var playStore = true

        @Implementation @JvmStatic
        fun create(context: Context): ReviewManager =
            if (playStore) FakeReviewManager(context) else reflector(RealFactory::class.java).create(context)
    }

    @ForType(ReviewManagerFactory::class)
    interface RealFactory {
        @Static @Direct
        fun create(context: Context): ReviewManager
    }
}
