/*
 * Clears the device history through the device repository, passing the trace id and returning its
 * OperationResult unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class ClearDeviceHistoryUseCase(private val deviceRepository: DeviceRepository) {

    suspend operator fun invoke(traceId: String): OperationResult<Unit> {
        return deviceRepository.clearHistory(traceId)
    }
}
