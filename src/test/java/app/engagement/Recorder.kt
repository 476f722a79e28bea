package app.engagement

import android.location.Location
import android.os.Bundle
import com.obsalio.GeofenceEventType
import com.obsalio.LocationOperationResult
import com.obsalio.ObsalioLogger
import com.obsalio.RemoteMessageResult
import com.obsalio.TokenResult
import java.util.concurrent.CopyOnWriteArrayList

/** What the host hands the provider for its answers: each answer is kept as a line, in order. */
class Recorder : TokenResult, RemoteMessageResult, LocationOperationResult, ObsalioLogger {
    val lines = CopyOnWriteArrayList<String>()

    override fun onTokenReceived(token: String?, error: String?) { lines += "token $token, error $error" }
    override fun onRemoteMessageParsed(senderId: String?, bundle: Bundle?, error: String?) { lines += "push from $senderId $bundle, error $error" }
    override fun onFailure(message: String) { lines += "failure: $message" }
    override fun onFailure(message: String, report: Boolean) { lines += "failure ($report): $message" }
    override fun prepareGeofenceEvent(id: String, type: GeofenceEventType) { lines += "$type $id" }
    override fun prepareLocationEvent(location: Location?) { lines += "location event ${location?.latitude},${location?.longitude}" }
    override fun onLocationShouldBeSet(location: Location) { lines += "location set ${location.latitude},${location.longitude}" }
    override fun i(message: String) { lines += "i: $message" }
    override fun e(message: String) { lines += "e: $message" }
}
