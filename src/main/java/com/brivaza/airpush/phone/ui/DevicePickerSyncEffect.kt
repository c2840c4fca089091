/*
 * Decides on each invoke whether to open the device picker. It uses the home state's picker
 * request flag and the view model's pending Wi-Fi selection id.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brivaza.airpush.feature.home.HomeUiState
import com.brivaza.airpush.feature.home.HomeViewModel

internal class DevicePickerSyncEffect(
    private val pendingShareRequestId: Long?,
    private val homeViewModel: HomeViewModel,
    private val homeUiStateDelegate: State<HomeUiState>,
    private val latestOpenDevicePickerDelegate: State<(Long?, Long?) -> Unit>,
    private val isDevicePickerVisibleDelegate: MutableState<Boolean>,
) {
    operator fun invoke() = when {
        homeUiStateDelegate.value.isDevicePickerRequested -> {
            // A pending share id takes priority, and the Wi-Fi id is passed only when no share id
            // is pending; share id 7 gives (7, null).
            latestOpenDevicePickerDelegate.value(
                pendingShareRequestId,
                if (pendingShareRequestId == null) homeViewModel.wifiSelectionRequestId else null,
            )
            homeViewModel.acknowledgeBluetoothSelection()
        }

        // Reopens the picker for a still-pending Wi-Fi selection, but only while the picker is
        // hidden.
        !isDevicePickerVisibleDelegate.value && homeViewModel.wifiSelectionRequestId != null -> {
            latestOpenDevicePickerDelegate.value(null, homeViewModel.wifiSelectionRequestId)
        }

        else -> Unit
    }
}
