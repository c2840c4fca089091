/*
 * Wraps a fleet gateway so that every fleet call runs on the injected IO dispatcher and returns an
 * OperationResult. Each gateway result passes through mapResult, which logs one event line tagged
 * with the caller's trace id and converts the success or failure. Successful refresh, create and
 * join calls store the returned fleet in a shared StateFlow, and a successful leave clears it.
 * Failures leave the stored fleet unchanged, and the map and invitation calls never touch it.
 */
package com.brivaza.airpush.data

import android.util.Log

import com.brivaza.airpush.core.model.FleetDetails
import com.brivaza.airpush.core.model.FleetInvitation
import com.brivaza.airpush.core.model.FleetMapSnapshot
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.FleetGateway
import com.brivaza.airpush.domain.FleetGatewayResult
import com.brivaza.airpush.domain.FleetRepository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class DefaultFleetRepository(
    private val fleetGateway: FleetGateway,
    private val ioDispatcher: CoroutineDispatcher,
) : FleetRepository {
    /**
     * Starts as null and changes only after successful refresh, create, join or leave calls;
     * observers read it through the read-only currentFleet view.
     */
    private val mutableCurrentFleet = MutableStateFlow<FleetDetails?>(null)
    override val currentFleet: StateFlow<FleetDetails?> = mutableCurrentFleet.asStateFlow()

    override suspend fun refresh(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetDetails?> =
        withContext(ioDispatcher) {
            val result = fleetGateway.refresh(deviceId).mapResult("fleet_refresh_completed", traceId)
            // A successful refresh may carry a null fleet, and that null overwrites the cached
            // value, so the device shows no fleet afterwards.
            if (result is OperationResult.Success) {
                mutableCurrentFleet.value = result.value
            }
            result
        }

    override suspend fun create(
        deviceId: String,
        displayName: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails> =
        withContext(ioDispatcher) {
            val result = fleetGateway.create(deviceId, displayName, memberName)
                .mapResult("fleet_create_completed", traceId)
            // Like refresh, but the value is non-null, so a successful create or join always sets
            // a fleet.
            if (result is OperationResult.Success) mutableCurrentFleet.value = result.value
            result
        }

    override suspend fun join(
        deviceId: String,
        invitationToken: String,
        memberName: String,
        traceId: String,
    ): OperationResult<FleetDetails> =
        withContext(ioDispatcher) {
            val result = fleetGateway.join(deviceId, invitationToken, memberName)
                .mapResult("fleet_join_completed", traceId)
            if (result is OperationResult.Success) mutableCurrentFleet.value = result.value
            result
        }

    override suspend fun map(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetMapSnapshot> =
        withContext(ioDispatcher) {
            // Map data is returned to the caller without being cached, so currentFleet is
            // unaffected.
            fleetGateway.map(deviceId).mapResult("fleet_map_completed", traceId)
        }

    override suspend fun createInvitation(
        deviceId: String,
        traceId: String,
    ): OperationResult<FleetInvitation> =
        withContext(ioDispatcher) {
            fleetGateway.createInvitation(deviceId).mapResult("fleet_invitation_completed", traceId)
        }

    override suspend fun leave(
        deviceId: String,
        traceId: String,
    ): OperationResult<Unit> =
        withContext(ioDispatcher) {
            val result = fleetGateway.leave(deviceId).mapResult("fleet_leave_completed", traceId)
            // Clearing only on success means a failed leave keeps showing the fleet the device
            // still belongs to.
            if (result is OperationResult.Success) mutableCurrentFleet.value = null
            result
        }

    /**
     * Logs at info level for success and warning level for failure, in a key=value format, then
     * copies the value or the failure code and retry flag into the matching OperationResult.
     */
    private fun <T> FleetGatewayResult<T>.mapResult(
        eventName: String,
        traceId: String,
    ): OperationResult<T> =
        when (this) {
            is FleetGatewayResult.Success -> {
                Log.i(TAG, "event=$eventName trace_id=$traceId outcome=success")
                OperationResult.Success(value)
            }
            is FleetGatewayResult.Failure -> {
                Log.w(TAG, "event=$eventName trace_id=$traceId outcome=failure reason=$code")
                OperationResult.Failure(OperationFailure(code = code, canRetry = canRetry))
            }
        }

    private companion object {
        const val TAG = "AirPushFleetRepo"
    }
}
