/*
 * Adapts the device effect handler into a flow collector, rendering each emitted device effect
 * through it in emission order.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.feature.device.DeviceUiEffect
import com.brivaza.airpush.phone.effect.DeviceEffectHandler
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceEffectFlowCollector(
    private val handler: DeviceEffectHandler,
) : FlowCollector<DeviceUiEffect> {
    override suspend fun emit(value: DeviceUiEffect) {
        handler.renderDeviceEffect(value)
    }
}
