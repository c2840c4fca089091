/*
 * Lists paired classic devices by delegating to the device repository's pairedClassicDevices with
 * the caller's trace id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.OperationResult

class LoadPairedClassicDevicesUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(traceId: String): OperationResult<List<DeviceTarget>> =
        deviceRepository.pairedClassicDevices(traceId)
}
