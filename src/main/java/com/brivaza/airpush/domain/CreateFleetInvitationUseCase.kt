/*
 * Asks the fleet repository to create an invitation for one device, passing the trace id along and
 * returning its OperationResult untouched.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.OperationResult

class CreateFleetInvitationUseCase(
    private val fleetRepository: FleetRepository,
) {
    suspend operator fun invoke(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetInvitation> =
        fleetRepository.createInvitation(
            deviceId = deviceId,
            traceId = traceId,
        )
}
