package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.AccountBoundDevice
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget

/**
 * Immutable device-screen state.
 */
data class DeviceUiState(
    val deviceName: String,
    val isConnected: Boolean,
    val isConnecting: Boolean,
    val isIdentityConfirming: Boolean,
    val connectionTarget: DeviceTarget?,
    val selectedDevice: DeviceSummary?,
    val nearbyDevices: List<DeviceTarget>,
    val deviceHistory: List<DeviceRecord>,
    val isScanning: Boolean,
    val scanPermissionRequest: DeviceScanPermissionRequest?,
    val scanFailureCode: String?,
    val pairedClassicDevices: List<DeviceTarget>,
    val isLoadingPairedClassicDevices: Boolean,
    val pairedDevicesPermissionGeneration: Long?,
    val pairedDevicesFailureCode: String?,
    val accountBoundDevices: List<AccountBoundDevice>,
    val isLoadingAccountDevices: Boolean,
    val unboundAccountDeviceId: String?,
    val isUnbindingAccountDevice: Boolean,
    val failureCode: String?,
)
