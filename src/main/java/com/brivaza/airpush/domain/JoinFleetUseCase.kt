/*
 * Joins a fleet by handing the device id, invitation token, member name and trace id to the fleet
 * repository.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.OperationResult

class JoinFleetUseCase(private val fleetRepository: FleetRepository) {
    suspend operator fun invoke(
        deviceId: String,
        invitationToken: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails> =
        fleetRepository.join(
            deviceId = deviceId,
            invitationToken = invitationToken,
            memberName = memberName,
            traceId = traceId,
        )
}
