/*
 * Bundles connection, Bluetooth, Wi-Fi and GPS flags into one immutable value and derives Wi-Fi
 * and transfer readiness from them on each read.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.HighSpeedConnectionState

data class HomeUiState(
    val deviceName: String,
    val isConnected: Boolean,
    val isConnecting: Boolean,
    val isIdentityConfirming: Boolean,
    val isDevicePickerRequested: Boolean,
    val failureCode: String?,
    val isBluetoothSwitchOn: Boolean,
    val highSpeedConnectionState: HighSpeedConnectionState,
    val isWifiRecoveryVisible: Boolean,
    val isBluetoothDisconnecting: Boolean,
    val isWifiDisconnecting: Boolean,
    val isGpsChangePending: Boolean,
    val isGpsEnabled: Boolean,
    val isGpsStreaming: Boolean,
    val gpsStatusCode: String,
) {
    /**
     * A CONNECTED state still reads false while isWifiDisconnecting is set, so a teardown in
     * progress hides the link.
     */
    val isWifiConnected: Boolean
        get() = !isWifiDisconnecting && highSpeedConnectionState == HighSpeedConnectionState.CONNECTED

    /**
     * True only for the four in-progress states, regardless of isWifiDisconnecting.
     */
    val isWifiConnecting: Boolean
        get() = when (highSpeedConnectionState) {
            HighSpeedConnectionState.PREPARING,
            HighSpeedConnectionState.SEARCHING,
            HighSpeedConnectionState.CONNECTING,
            HighSpeedConnectionState.VERIFYING,
            -> true

            else -> false
        }

    /**
     * Either link suffices: isConnected false with Wi-Fi CONNECTED still gives true.
     */
    val hasTransferConnection: Boolean
        get() = isConnected || isWifiConnected
}
