/*
 * Runs the Play in-app review flow for an activity. It requests ReviewInfo, launches the review
 * only when that request succeeds and the activity is not finishing, and logs each outcome.
 * Request and launch errors are also sent as an inAppReview event.
 */
package app.engagement

import android.app.Activity
import android.os.Build
import com.google.android.play.core.review.ReviewManagerFactory
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogEvent
import com.obsalio.ObsalioLogger

class InAppReviewer {
    companion object {
        /**
         * A single shared instance; the class holds no state, so any activity can use it.
         */
        val instance = InAppReviewer()
    }

    fun requestReview(activity: Activity, logger: ObsalioLogger) {
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
            logger.e("In App Review not supported. Reason :: Task failed")
            return
        }
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful && !activity.isFinishing) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                // The complete listener fires whether or not the launch succeeds, so the launched
                // message is also logged on failure.
                flow.addOnCompleteListener {
                    logger.i("In App review flow was launched.")
                }.addOnFailureListener { launchError ->
                    val msg = "In App Review failed. Reason :: ${launchError.message}"
                    logger.e(msg)
                    Obsalio.sendEvent(ObsalioLogEvent("inAppReview",msg))
                }.addOnSuccessListener {
                    logger.i("In App review was successfully requested.")
                }
            } else {
                logger.e("In App Review request was failed.")
            }
        }.addOnFailureListener { requestError ->
            val msg = "Review request was failed. Reason :: ${requestError.message}"
            logger.e(msg)
            Obsalio.sendEvent(ObsalioLogEvent("inAppReview",msg))
        }
    }
}
