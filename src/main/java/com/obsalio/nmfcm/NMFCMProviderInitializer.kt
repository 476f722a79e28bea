package com.obsalio.nmfcm

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import app.engagement.FcmProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.obsalio.NMInitializer
import com.obsalio.Obsalio

/**
 * Initializer class for Obsalio FCM (Firebase Cloud Messaging) provider.
 * This class handles the initialization of the Obsalio FCM provider during app startup.
 *
 * @see Initializer
 * @see NMInitializer
 * @see Obsalio
 */
class NMFCMProviderInitializer : Initializer<Unit> {

    /**
     * Checks if Google Play Services is available on the device.
     *
     * @param context The application context
     * @return true if Google Play Services are available, false otherwise
     */
    private fun isGmsAvailable(context: Context?): Boolean {
        // A null context is treated as Play Services being unavailable.
        context?.let {
            // Any result other than SUCCESS, including an update being required, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
        return false
    }

    /**
     * Specifies the dependencies that must be initialized before this initializer.
     *
     * @return List of Initializer class types that this initializer depends on
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> =
        mutableListOf(NMInitializer::class.java)

    /**
     * Initializes the Obsalio FCM provider if Google Play Services are available.
     *
     * @param context The application context
     */
    override fun create(context: Context) {
        // Without Play Services no provider is registered and only an info line is logged.
        if (isGmsAvailable(context)) {
            // The callback only logs the outcome; registration status is not returned to startup.
            Obsalio.registerProviderComponent(FcmProvider(context), ProviderRegistrationCallback())
        } else {
            Log.i(
                "NMProvider",
                "Obsalio FCM Component was NOT initialized. Reason :: GooglePlayServices are not available on device."
            )
        }
    }
}
