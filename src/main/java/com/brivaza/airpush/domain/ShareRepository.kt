/*
 * Declares the suspending share API. The share list and the cloud binding are observable
 * StateFlows, and every call takes a trace ID and returns an OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ShareInvitation
import kotlin.Unit
import kotlinx.coroutines.flow.StateFlow

interface ShareRepository {
    /**
     * Hot state that always holds a current list, so collectors get a value at once.
     */
    val shares: StateFlow<List<DeviceShare>>

    /** Current cloud binding of the app. */
    val cloudBinding: StateFlow<CloudBinding?>

    /** Requests a cloud binding for the phone named [phoneName]. */
    suspend fun requestCloudBinding(phoneName: String, traceId: String): OperationResult<CloudBinding>

    suspend fun refreshShares(traceId: String): OperationResult<List<DeviceShare>>
    suspend fun createInvitation(deviceId: String, traceId: String): OperationResult<ShareInvitation>
    suspend fun acceptInvitation(token: String, traceId: String): OperationResult<Unit>
    /**
     * Takes both flags in one call, so a caller changing only one must still supply the other.
     */
    suspend fun updatePermissions(
        shareId: String,
        canViewLocation: Boolean,
        canViewTrajectory: Boolean,
        traceId: String,
    ): OperationResult<Unit>
    suspend fun revokeShare(shareId: String, traceId: String): OperationResult<Unit>

    /** Relays [content] to the device. */
    suspend fun relayToDevice(content: String, traceId: String): OperationResult<Unit>
}
