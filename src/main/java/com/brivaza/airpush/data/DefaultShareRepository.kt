/*
 * Runs each share and cloud relay gateway call on the injected IO dispatcher and converts the
 * gateway result into an OperationResult, logging a success or failure event tagged with the
 * caller's trace id. Successful results are also mirrored into two state flows that observers
 * read. The shares list starts empty and is filled only by a successful refresh. After that,
 * revoke and permission updates edit the cached list locally instead of refetching it. The cloud
 * binding is seeded once at construction from the gateway's current binding.
 */
package com.brivaza.airpush.data

import android.util.Log
import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ShareInvitation
import com.brivaza.airpush.domain.CloudRelayGateway
import com.brivaza.airpush.domain.ShareGateway
import com.brivaza.airpush.domain.ShareGatewayResult
import com.brivaza.airpush.domain.ShareRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class DefaultShareRepository(
    private val shareGateway: ShareGateway,
    private val cloudRelayGateway: CloudRelayGateway,
    private val ioDispatcher: CoroutineDispatcher
) : ShareRepository {
    private companion object {
        const val TAG = "AirPushShareRepo"
    }

    private val mutableShares = MutableStateFlow<List<DeviceShare>>(emptyList())
    /**
     * This is read synchronously while the object is constructed, on the constructing thread
     * rather than the IO dispatcher; a Failure result becomes null.
     */
    private val mutableCloudBinding = MutableStateFlow<CloudBinding?>(
        (cloudRelayGateway.currentBinding() as? ShareGatewayResult.Success)?.value
    )

    override val shares: StateFlow<List<DeviceShare>> = mutableShares.asStateFlow()
    override val cloudBinding: StateFlow<CloudBinding?> = mutableCloudBinding.asStateFlow()

    override suspend fun createInvitation(
        deviceId: String,
        traceId: String
    ): OperationResult<ShareInvitation> = withContext(ioDispatcher) {
        shareGateway.createInvitation(deviceId).toOperationResult(
            eventName = "share_invitation_completed",
            traceId = traceId
        )
    }

    override suspend fun acceptInvitation(
        token: String,
        traceId: String
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        shareGateway.acceptInvitation(token).toOperationResult(
            eventName = "share_accept_completed",
            traceId = traceId
        )
    }

    override suspend fun refreshShares(
        traceId: String
    ): OperationResult<List<DeviceShare>> = withContext(ioDispatcher) {
        shareGateway.refreshShares().toOperationResult(
            eventName = "share_refresh_completed",
            traceId = traceId
        ).also { result ->
            if (result is OperationResult.Success) {
                // Replaces the whole cached list, so a failed refresh leaves the previous list
                // visible to collectors.
                mutableShares.value = result.value
            }
        }
    }

    override suspend fun revokeShare(
        shareId: String,
        traceId: String
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        shareGateway.revokeShare(shareId).toOperationResult(
            eventName = "share_revoke_completed",
            traceId = traceId
        ).also { result ->
            if (result is OperationResult.Success) {
                // Runs only after the gateway reports success; if the id is not in the cached
                // list, for example because no refresh has run yet, the list stays unchanged.
                // Using update rather than an assignment keeps the edit atomic if another
                // coroutine changes the list at the same time.
                mutableShares.update { current -> current.filterNot { it.shareId == shareId } }
            }
        }
    }

    override suspend fun updatePermissions(
        shareId: String,
        canViewLocation: Boolean,
        canViewTrajectory: Boolean,
        traceId: String
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        shareGateway.updatePermissions(shareId, canViewLocation, canViewTrajectory).toOperationResult(
            eventName = "share_permissions_completed",
            traceId = traceId
        ).also { result ->
            if (result is OperationResult.Success) {
                // Only the entry whose shareId matches is copied with the new flags; all other
                // entries are kept as they are. For example, with shares [A, B], updating B to
                // location false and trajectory true yields [A, B'], where B' is a copy of B.
                mutableShares.update { current -> current.map { share ->
                    if (share.shareId == shareId) {
                        share.copy(
                            canViewLocation = canViewLocation,
                            canViewTrajectory = canViewTrajectory
                        )
                    } else {
                        share
                    }
                } }
            }
        }
    }

    override suspend fun requestCloudBinding(
        phoneName: String,
        traceId: String
    ): OperationResult<CloudBinding> = withContext(ioDispatcher) {
        cloudRelayGateway.requestBinding(phoneName).toOperationResult(
            eventName = "cloud_binding_completed",
            traceId = traceId
        ).also { result ->
            if (result is OperationResult.Success) {
                // A failed request keeps the previous binding, which may still be null from
                // construction.
                mutableCloudBinding.value = result.value
            }
        }
    }

    override suspend fun relayToDevice(
        content: String,
        traceId: String
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        // Unlike the share operations, the relay outcome is not mirrored into either state flow.
        cloudRelayGateway.relay(content).toOperationResult(
            eventName = "cloud_relay_completed",
            traceId = traceId
        )
    }

    private fun <T> ShareGatewayResult<T>.toOperationResult(
        eventName: String,
        traceId: String
    ): OperationResult<T> {
        // Shared mapping for every operation: the log lines use key=value pairs, and a failure
        // passes the gateway's code and canRetry flag through unchanged.
        return when (this) {
            is ShareGatewayResult.Success -> {
                Log.i(TAG, "event=$eventName trace_id=$traceId outcome=success")
                OperationResult.Success(value)
            }

            is ShareGatewayResult.Failure -> {
                Log.w(TAG, "event=$eventName trace_id=$traceId outcome=failure reason=$code")
                OperationResult.Failure(OperationFailure(code = code, canRetry = canRetry))
            }
        }
    }
}
