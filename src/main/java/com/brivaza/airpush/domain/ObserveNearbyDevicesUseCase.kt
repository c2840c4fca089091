/*
 * Returns the device repository's nearbyDevices StateFlow, a list of DeviceTarget values, without
 * transformation.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceTarget
import kotlinx.coroutines.flow.StateFlow

class ObserveNearbyDevicesUseCase(private val deviceRepository: DeviceRepository) {
    operator fun invoke(): StateFlow<List<DeviceTarget>> = deviceRepository.nearbyDevices
}
