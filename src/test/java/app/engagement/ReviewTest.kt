package app.engagement

import android.app.Activity
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.device.ShadowReviewManagerFactory

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val logger = Recorder()
    private lateinit var activity: Activity

    @Before
    fun start() {
        Host.startApp()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun requestReview() {
        Obsalio.provider!!.requestInAppReview(activity, logger)
        Host.idle()
    }

    @Test
    fun reviewFlowIsRequestedAndLaunched() {
        requestReview()
        assertEquals(listOf("i: In App review flow was launched.", "i: In App review was successfully requested."), logger.lines)
        assertTrue(Obsalio.events.isEmpty())
    }

    @Test
    fun failedRequestsAreLoggedAndAFailedTaskIsSentToo() {
        ShadowReviewManagerFactory.playStore = false
        requestReview()
        // The complete listener reports the unsuccessful task before the failure listener.
        assertEquals("e: In App Review request was failed.", logger.lines[0])
        val failure = logger.lines.drop(1).single().removePrefix("e: ")
        assertTrue(failure, failure.startsWith("Review request was failed. Reason :: ") && failure.contains("PLAY_STORE_NOT_FOUND"))
        assertEquals(listOf(ObsalioLogEvent("inAppReview", failure)), Obsalio.events)

        logger.lines.clear()
        ShadowReviewManagerFactory.playStore = true
        activity.finish()
        requestReview()
        assertEquals(listOf("e: In App Review request was failed."), logger.lines)
    }
}
