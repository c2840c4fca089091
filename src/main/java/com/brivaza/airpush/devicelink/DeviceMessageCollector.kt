/*
 * Forwards each string the collected flow emits to the repository's updateDeviceMessage, one call
 * per value.
 */
package com.brivaza.airpush.devicelink

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceMessageCollector(
    private val repository: DeviceLinkDeviceRepository,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        repository.updateDeviceMessage(value)
    }
}
