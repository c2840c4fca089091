/*
 * Copies the last requested device target and the failure code into the identity-failure state
 * when the device state reports a Bluetooth identity mismatch or unavailable identity, then clears
 * the last request.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.feature.device.DeviceUiState

internal fun clearIdentityFailure(
    deviceUiState: State<DeviceUiState>,
    lastRequestedTarget: MutableState<DeviceTarget?>,
    identityFailureTarget: MutableState<DeviceTarget?>,
    identityFailureCode: MutableState<String?>
) {
    val deviceState = deviceUiState.value
    if (deviceState.failureCode == "bluetooth_identity_mismatch" ||
        deviceState.failureCode == "bluetooth_identity_unavailable"
    ) {
        // With no last request nothing changes, so after the first call, repeated calls under the
        // same failure code leave everything as it is.
        lastRequestedTarget.value?.let { target ->
            identityFailureTarget.value = target
            identityFailureCode.value = deviceState.failureCode
            lastRequestedTarget.value = null
        }
    }
}
