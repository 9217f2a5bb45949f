/*
 * Gates network-dependent operations on the current reachability status. canProceed either clears
 * the dialog state or publishes a dialog naming the feature. The dialog stays in dialogState until
 * dismissDialog or a later successful check clears it.
 */
package com.zalvoza.translator.services.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkPreflightPresenter(
    private val networkReachability: NetworkReachabilityProviding,
) {
    private val mutableDialogState = MutableStateFlow<NetworkRequiredDialogState?>(null)
    val dialogState: StateFlow<NetworkRequiredDialogState?> = mutableDialogState.asStateFlow()

    suspend fun performWhenNetworkAvailable(
        featureName: String,
        operation: suspend () -> Unit,
    ) {
        if (!canProceed(featureName)) {
            return
        }

        // The operation runs only after a successful check. The status is not checked again while
        // the operation runs.
        operation()
    }

    fun canProceed(featureName: String): Boolean {
        if (networkReachability.currentStatus == NetworkReachabilityStatus.Available) {
            mutableDialogState.value = null
            return true
        }

        // MutableStateFlow skips values equal to the current one. A second failure for the same
        // feature, with no dismissal in between, emits nothing new.
        mutableDialogState.value = NetworkRequiredDialogState(featureName = featureName)
        return false
    }

    fun dismissDialog() {
        mutableDialogState.value = null
    }
}
