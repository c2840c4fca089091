/*
 * Stores each device settings effect in Compose state and bumps a counter, so observers react even
 * when an equal effect arrives twice.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import com.brivaza.airpush.feature.device.DeviceSettingsUiEffect
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceSettingsEffectCollector(
    private val latestDeviceSettingsEffect: MutableState<DeviceSettingsUiEffect?>,
    private val deviceSettingsEffectSequence: MutableState<Int>,
) : FlowCollector<DeviceSettingsUiEffect> {

    override suspend fun emit(value: DeviceSettingsUiEffect) {
        latestDeviceSettingsEffect.value = value
        // An identical repeated effect still changes this count.
        deviceSettingsEffectSequence.value = deviceSettingsEffectSequence.value + 1
    }
}
