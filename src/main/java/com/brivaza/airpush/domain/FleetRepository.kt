/*
 * Suspend fleet contract that mirrors FleetGateway. It adds a traceId to each call, returns
 * OperationResult, and exposes currentFleet as observable state. refresh may succeed with null
 * details, create and join return details, and leave returns only Unit.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.FleetMapSnapshot
import com.brivaza.airpush.core.model.OperationResult
import kotlinx.coroutines.flow.StateFlow

interface FleetRepository {
    /**
     * Nullable, in line with refresh, which can succeed with no fleet.
     */
    val currentFleet: StateFlow<FleetDetails?>

    /**
     * A successful result here may carry null details: the phone is in no fleet.
     */
    suspend fun refresh(deviceId: String, traceId: String): OperationResult<FleetDetails?>

    /**
     * Takes both a fleet displayName and the caller's memberName.
     */
    suspend fun create(
        deviceId: String,
        displayName: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails>

    suspend fun join(
        deviceId: String,
        invitationToken: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails>

    /**
     * Returns a FleetInvitation, while join takes an invitation token string.
     */
    suspend fun createInvitation(deviceId: String, traceId: String): OperationResult<FleetInvitation>

    suspend fun map(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetMapSnapshot>

    suspend fun leave(deviceId: String, traceId: String): OperationResult<Unit>
}
