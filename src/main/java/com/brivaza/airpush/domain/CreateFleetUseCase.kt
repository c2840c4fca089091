/*
 * Creates a fleet through the fleet repository from a device id, display name and member name.
 * Every argument is forwarded by name and the result is returned as is.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.OperationResult

class CreateFleetUseCase(
    private val fleetRepository: FleetRepository,
) {
    suspend operator fun invoke(
        deviceId: String,
        displayName: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails> =
        fleetRepository.create(
            deviceId = deviceId,
            displayName = displayName,
            memberName = memberName,
            traceId = traceId,
        )
}
