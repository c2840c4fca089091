/*
 * Delivers Wi-Fi permission request ids from the home view model to a host permission flow while
 * the lifecycle is at least STARTED, keying each as "home-wifi-" plus the id. The last delivered
 * id is remembered so that a replaced or cleared request is cancelled before anything new is
 * delivered, and each outcome is reported back to the view model under its own request id.
 */
package com.brivaza.airpush.phone.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator

internal suspend fun collectWifiPermissionRequests(
    lifecycleOwner: LifecycleOwner,
    homeViewModel: HomeViewModel,
    onWifiPermissionCancelled: (String) -> Unit,
    onWifiRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit
) {
    // Declared outside repeatOnLifecycle, so it survives stop and start; if the same id arrives
    // again after a restart, it is not cancelled but is delivered again.
    var deliveredPermissionRequestId: Long? = null
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        homeViewModel.wifiPermissionRequestId.collect { requestId ->
            // A previously delivered request that is replaced or cleared gets cancelled
            deliveredPermissionRequestId?.let { previous ->
                if (requestId == null || previous != requestId) {
                    onWifiPermissionCancelled("home-wifi-$previous")
                }
            }
            deliveredPermissionRequestId = requestId
            if (requestId != null) {
                onWifiRequested("home-wifi-$requestId") { outcome ->
                    when (outcome) {
                        PrivacyPermissionCoordinator.Outcome.GRANTED ->
                            homeViewModel.onWifiPermissionResult(requestId, true)
                        PrivacyPermissionCoordinator.Outcome.DENIED ->
                            homeViewModel.onWifiPermissionResult(requestId, false)
                        // Both outcomes abort the request, and the flag tells the view model
                        // whether the abort came from BUSY.
                        PrivacyPermissionCoordinator.Outcome.CANCELLED,
                        PrivacyPermissionCoordinator.Outcome.BUSY ->
                            homeViewModel.onWifiPermissionAborted(
                                requestId,
                                outcome == PrivacyPermissionCoordinator.Outcome.BUSY
                            )
                    }
                }
            }
        }
    }
}
