/*
 * On dispose, clears the pending location-permission request state and reports its id, if there is
 * one, as cancelled.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class LocationPermissionDisposable(
    private val onLocationPermissionCancelled: (String) -> Unit,
    private val permissionRequestId: MutableState<String?>,
    private val isPermissionRequestPending: MutableState<Boolean>,
    private val permissionTargetRevision: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Read before clearing so the callback gets the id this request owned.
        val ownedRequestId = permissionRequestId.value
        permissionRequestId.value = null
        isPermissionRequestPending.value = false
        permissionTargetRevision.longValue = -1L
        // Nothing is reported when no request id was held.
        ownedRequestId?.let(onLocationPermissionCancelled)
    }
}
