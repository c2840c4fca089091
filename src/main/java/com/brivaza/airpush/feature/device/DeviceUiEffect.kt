/*
 * Sealed set of device-screen effects, so a when over them can be exhaustive: navigation, opening
 * Bluetooth or Wi-Fi settings, disconnection, Bluetooth connection requests, the device picker and
 * failure codes.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.DeviceTarget

sealed interface DeviceUiEffect {
    data class Navigate(val destination: DeviceDestination) : DeviceUiEffect
    data object OpenBluetoothSettings : DeviceUiEffect
    data object OpenWifiSettings : DeviceUiEffect
    data object Disconnected : DeviceUiEffect
    data class RequestBluetoothConnection(val target: DeviceTarget) : DeviceUiEffect
    data object ShowDevicePicker : DeviceUiEffect
    data class ShowFailure(val code: String) : DeviceUiEffect
}
