/*
 * Routes device screen effects to UI reactions: some set dialog flags, some navigate, some invoke
 * the picker or connection callbacks, and two open system settings screens through the
 * controller's context. The callbacks are read from State at emit time, so the newest lambdas run
 * even if they changed after collection began.
 */
package com.brivaza.airpush.phone.ui

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.feature.device.DeviceDestination
import com.brivaza.airpush.feature.device.DeviceSettingsUiEffect
import com.brivaza.airpush.feature.device.DeviceUiEffect
import kotlinx.coroutines.flow.FlowCollector

internal class NavigateEffectCollector(
    private val showDisconnectDialog: MutableState<Boolean>,
    private val latestDeviceSettingsEffect: MutableState<DeviceSettingsUiEffect?>,
    private val navController: NavHostController,
    private val showDisconnectSuccessDialog: MutableState<Boolean>,
    private val latestDevicePickerRequested: State<() -> Unit>,
    private val latestTargetRequested: State<(DeviceTarget) -> Unit>,
) : FlowCollector<DeviceUiEffect> {

    override suspend fun emit(value: DeviceUiEffect) {
        when (value) {
            is DeviceUiEffect.Navigate -> when (value.destination) {
                // Disconnect is handled as a dialog, not as a route.
                DeviceDestination.DISCONNECT -> showDisconnectDialog.value = true
                DeviceDestination.DEVICE_SETTINGS -> {
                    // Clearing the last settings effect before navigating means the settings
                    // screen starts without an effect left from an earlier visit.
                    latestDeviceSettingsEffect.value = null
                    navController.navigate(value.destination.route())
                }

                else -> navController.navigate(value.destination.route())
            }

            DeviceUiEffect.ShowDevicePicker -> latestDevicePickerRequested.value.invoke()

            is DeviceUiEffect.RequestBluetoothConnection ->
                latestTargetRequested.value.invoke(value.target)

            DeviceUiEffect.OpenBluetoothSettings ->
                navController.context.startActivity(Intent("android.settings.BLUETOOTH_SETTINGS"))

            DeviceUiEffect.OpenWifiSettings ->
                navController.context.startActivity(Intent("android.settings.WIFI_SETTINGS"))

            // A successful disconnect only raises a flag, and ShowFailure causes no reaction in
            // this collector.
            DeviceUiEffect.Disconnected -> showDisconnectSuccessDialog.value = true
            is DeviceUiEffect.ShowFailure -> Unit
        }
    }
}
