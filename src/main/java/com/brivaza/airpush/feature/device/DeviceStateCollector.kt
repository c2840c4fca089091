/*
 * Feeds the device screen's state from four observed sources as one suspending extension on
 * DeviceViewModel. The four flows are merged into a DeviceStateSources snapshot, and each snapshot
 * is applied in a fixed order: store the connection state, update the screen state, then refresh
 * the connected device. The call suspends for as long as collection runs, so the caller must
 * launch it in a coroutine scope it can cancel.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ObserveNearbyDevicesUseCase
import com.brivaza.airpush.domain.ObserveSelectedDeviceUseCase

import kotlinx.coroutines.flow.combine

// Merges the four device sources and pushes every combined snapshot into the view model.
internal suspend fun DeviceViewModel.collectDeviceState(
    observeConnectionUseCase: ObserveConnectionUseCase,
    observeSelectedDeviceUseCase: ObserveSelectedDeviceUseCase,
    observeNearbyDevicesUseCase: ObserveNearbyDevicesUseCase,
    observeDeviceHistoryUseCase: ObserveDeviceHistoryUseCase
) {
    // combine emits nothing until each of the four flows has produced a first value; after that,
    // any one flow emitting produces a new snapshot that carries the latest values of the other
    // three.
    combine(
        observeConnectionUseCase(),
        observeSelectedDeviceUseCase(),
        observeNearbyDevicesUseCase(),
        observeDeviceHistoryUseCase()
    ) { connectionState, selectedDevice, nearbyDevices, deviceHistory ->
        DeviceStateSources(
            connectionState = connectionState,
            selectedDevice = selectedDevice,
            nearbyDevices = nearbyDevices,
            deviceHistory = deviceHistory
        )
    }.collect { sources ->
        val connectionState = sources.connectionState
        // The field is assigned before the two calls below, so it already holds this snapshot's
        // state while they run.
        currentConnectionState = connectionState
        updateConnectionState(
            connectionState = connectionState,
            selectedDevice = sources.selectedDevice,
            nearbyDevices = sources.nearbyDevices,
            deviceHistory = sources.deviceHistory
        )
        // This runs after updateConnectionState for every snapshot, with forcing turned off.
        refreshConnectedDevice(connectionState = connectionState, shouldForce = false)
    }
}
