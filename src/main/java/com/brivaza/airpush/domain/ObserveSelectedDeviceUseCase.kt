/*
 * Returns the device repository's selectedDevice StateFlow and passes its nullable DeviceSummary
 * value through unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceSummary
import kotlinx.coroutines.flow.StateFlow

class ObserveSelectedDeviceUseCase(private val deviceRepository: DeviceRepository) {
    operator fun invoke(): StateFlow<DeviceSummary?> = deviceRepository.selectedDevice
}
