/*
 * Refreshes device shares through the share repository with the trace id and returns the
 * repository's list result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.OperationResult

class RefreshDeviceSharesUseCase(private val shareRepository: ShareRepository) {
    suspend operator fun invoke(traceId: String): OperationResult<List<DeviceShare>> =
        shareRepository.refreshShares(traceId)
}
