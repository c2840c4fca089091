/*
 * Suspends while collecting device UI state, rendering each value through the device effect
 * handler.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectDeviceState() {
    deviceViewModel.uiState.collect(DeviceStateFlowCollector(deviceEffectHandler))
}
