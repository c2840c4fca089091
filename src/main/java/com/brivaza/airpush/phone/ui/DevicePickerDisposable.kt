/*
 * Tears down a device picker's side effects when its composition effect is disposed. It bumps a
 * generation counter and detaches the lifecycle observer. If the picker is still shown, it also
 * cancels the scan and the paired classic device request.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceViewModel

internal class DevicePickerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val deviceViewModel: DeviceViewModel,
    private val devicePickerGeneration: MutableState<Long>,
    private val isDevicePickerVisible: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The counter changes on every disposal, so a generation value captured earlier no longer
        // matches once this runs.
        devicePickerGeneration.value += 1L
        lifecycleOwner.lifecycle.removeObserver(observer)
        if (isDevicePickerVisible.value) {
            deviceViewModel.onAction(DeviceUiAction.CancelScan)
            deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
        }
    }
}
