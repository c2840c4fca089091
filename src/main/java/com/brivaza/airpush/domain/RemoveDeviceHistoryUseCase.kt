/*
 * Exposes DeviceRepository.removeHistory as a callable use case.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class RemoveDeviceHistoryUseCase(
    private val deviceRepository: DeviceRepository,
) {
    /**
     * The address is forwarded as-is, with no format check here.
     */
    suspend operator fun invoke(
        address: String,
        traceId: String,
    ): OperationResult<Unit> = deviceRepository.removeHistory(address, traceId)
}
