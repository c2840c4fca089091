/*
 * Returns the device repository's settingEvents Flow of DeviceSettingEvent values to collectors
 * without transforming them.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceSettingEvent
import kotlinx.coroutines.flow.Flow

class ObserveDeviceSettingEventsUseCase(private val deviceRepository: DeviceRepository) {
    operator fun invoke(): Flow<DeviceSettingEvent> = deviceRepository.settingEvents
}
