/*
 * Declares the contract for starting and stopping a network share and for opening the system
 * hotspot settings; each operation suspends and returns an OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.core.model.OperationResult

interface NetworkShareRepository {
    suspend fun share(request: NetworkShareRequest, traceId: String): OperationResult<Unit>
    suspend fun stop(traceId: String): OperationResult<Unit>
    suspend fun openSystemHotspotSettings(): OperationResult<Unit>
}
