/*
 * Renders each emitted device UI state through the device effect handler, the same handler that
 * receives device effects from their own collector.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.device.DeviceUiState
import com.brivaza.airpush.phone.effect.DeviceEffectHandler
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceStateFlowCollector(
    private val handler: DeviceEffectHandler,
) : FlowCollector<DeviceUiState> {
    override suspend fun emit(value: DeviceUiState) {
        handler.renderDeviceState(value)
    }
}
