/*
 * Runs a nearby-device scan through DeviceRepository and returns the found targets.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

class ScanNearbyDevicesUseCase(
    private val deviceRepository: DeviceRepository,
) {
    /**
     * durationMillis and the nullable targetAddress pass through unchecked, so null handling is
     * left to the repository.
     */
    suspend operator fun invoke(
        durationMillis: Long,
        traceId: String,
        targetAddress: String?,
    ): OperationResult<List<DeviceTarget>> =
        deviceRepository.scanNearby(durationMillis, traceId, targetAddress)
}
