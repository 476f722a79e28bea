// Stand-in for the host SDK (com.obsalio), which is served nowhere: how the host answers a
// provider's registration.
package com.obsalio.callbacks

interface NMProviderRegistrationCallback {
    fun onSuccess()
    fun onSuccessBySwitch()
    fun onFailure(error: String?)
}
