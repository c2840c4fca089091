/*
 * Fetches a fleet map snapshot for the given device from the fleet repository, forwarding the
 * trace id and returning its result.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetMapSnapshot
import com.brivaza.airpush.core.model.OperationResult

class LoadFleetMapUseCase(private val fleetRepository: FleetRepository) {
    suspend operator fun invoke(deviceId: String, traceId: String): OperationResult<FleetMapSnapshot> =
        fleetRepository.map(deviceId = deviceId, traceId = traceId)
}
