/*
 * Exposes FleetRepository.refresh as a callable use case keyed by device id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.OperationResult

class RefreshFleetUseCase(
    private val fleetRepository: FleetRepository,
) {
    /**
     * The payload is nullable, and a null FleetDetails from the repository is passed back
     * untouched.
     */
    suspend operator fun invoke(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetDetails?> =
        fleetRepository.refresh(deviceId, traceId)
}
