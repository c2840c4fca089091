/*
 * Returns the device repository's deviceHistory StateFlow, a list of DeviceRecord values, without
 * changing it.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceRecord
import kotlinx.coroutines.flow.StateFlow

class ObserveDeviceHistoryUseCase(private val deviceRepository: DeviceRepository) {
    operator fun invoke(): StateFlow<List<DeviceRecord>> = deviceRepository.deviceHistory
}
