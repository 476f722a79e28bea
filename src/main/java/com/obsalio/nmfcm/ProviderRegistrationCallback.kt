package com.obsalio.nmfcm

import android.util.Log
import com.obsalio.callbacks.NMProviderRegistrationCallback

/**
 * Implementation of NMProviderRegistrationCallback for FCM provider status updates.
 * Logs the status of Obsalio FCM provider registration.
 *
 * @see NMProviderRegistrationCallback
 */
class ProviderRegistrationCallback : NMProviderRegistrationCallback {

    /**
     * Called when the FCM provider is successfully initialized.
     * Logs a success message.
     */
    override fun onSuccess() {
        // All three outcomes log at info level under the same tag, so failures are not raised as
        // errors.
        Log.i("NMProvider", "Obsalio FCM Component was initialized.")
    }

    /**
     * Called when the FCM provider is reselected as the active provider.
     * Logs a switch message.
     */
    override fun onSuccessBySwitch() {
        // Reported when FCM becomes the active provider again rather than being registered for the
        // first time.
        Log.i("NMProvider", "Obsalio FCM Component was reselected as NMProvider.")
    }

    /**
     * Called when the FCM provider initialization fails.
     * Logs the failure reason.
     *
     * @param error The error message describing the reason for failure
     */
    override fun onFailure(error: String?) {
        // The error may be null, in which case the log shows "null" as the reason.
        Log.i("NMProvider", "Obsalio FCM Component was NOT initialized. Reason :: $error")
    }
}
