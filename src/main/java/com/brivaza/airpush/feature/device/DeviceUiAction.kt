/*
 * Sealed set of actions the device screen can send, covering scans, paired and account-bound
 * device lists, connecting, permission outcomes, settings shortcuts and history. Payload-free
 * actions are data objects, so each is a single value with a readable toString, and because the
 * interface is sealed a `when` over it can be exhaustive without an else branch.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.DeviceTarget

sealed interface DeviceUiAction {
    data object Refresh : DeviceUiAction
    data class Open(val destination: DeviceDestination) : DeviceUiAction
    data object LoadPairedClassicDevices : DeviceUiAction
    data object LoadAccountBoundDevices : DeviceUiAction
    data class UnbindAccountDevice(val deviceId: String) : DeviceUiAction
    data object AcknowledgeAccountDeviceUnbound : DeviceUiAction
    /**
     * targetAddress is nullable, so a scan can be requested without naming an address.
     */
    data class ScanNearby(
        val durationMillis: Long,
        val targetAddress: String?,
    ) : DeviceUiAction
    data object CancelScan : DeviceUiAction
    data class ScanPermissionCancelled(val requestGeneration: Long) : DeviceUiAction
    /**
     * Repeats durationMillis from ScanNearby but not targetAddress, and carries the same
     * requestGeneration as ScanPermissionCancelled.
     */
    data class ScanPermissionResult(
        val isGranted: Boolean,
        val durationMillis: Long,
        val requestGeneration: Long,
    ) : DeviceUiAction
    data class ConnectRequested(val target: DeviceTarget) : DeviceUiAction
    /**
     * Carries the full DeviceTarget again, as ConnectRequested does.
     */
    data class ConnectPermissionResult(
        val isGranted: Boolean,
        val target: DeviceTarget,
    ) : DeviceUiAction
    /**
     * Has no payload, so it names no device.
     */
    data object DisconnectConfirmed : DeviceUiAction
    data object OpenDevicePicker : DeviceUiAction
    data object CancelPairedClassicDevices : DeviceUiAction
    /**
     * The device picker closed; the ids name the share and Wi-Fi requests it was opened for.
     */
    data class SwitchDiscoveryClosed(
        val shareRequestId: Long?,
        val wifiSelectionRequestId: Long?,
    ) : DeviceUiAction
    data class PairedDevicesPermissionCancelled(val requestGeneration: Long) : DeviceUiAction
    data class PairedDevicesPermissionResult(
        val requestGeneration: Long,
        val isGranted: Boolean,
    ) : DeviceUiAction
    data object OpenBluetoothSettings : DeviceUiAction
    data object OpenWifiSettings : DeviceUiAction
    data class RemoveHistory(val address: String) : DeviceUiAction
    data object ClearHistory : DeviceUiAction
}
