/*
 * Leaves a fleet by passing the device id and trace id to the fleet repository, returning its
 * result unchanged.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.OperationResult

class LeaveFleetUseCase(private val fleetRepository: FleetRepository) {
    suspend operator fun invoke(deviceId: String, traceId: String): OperationResult<Unit> =
        fleetRepository.leave(deviceId = deviceId, traceId = traceId)
}
