/*
 * Exposes DeviceRepository.refresh as a use case that callers invoke like a function.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.OperationResult

class RefreshDeviceUseCase(
    private val deviceRepository: DeviceRepository,
) {
    /**
     * Suspends, passes traceId through and returns the repository's result unchanged.
     */
    suspend operator fun invoke(traceId: String): OperationResult<DeviceSummary> =
        deviceRepository.refresh(traceId)
}
