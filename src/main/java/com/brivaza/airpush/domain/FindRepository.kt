/*
 * Location contract. locationState keeps the latest snapshot, requestLocation returns a fresh one,
 * trajectory fetches past points over a number of days, and setRing switches ringing on or off.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.core.model.LocationSnapshot
import com.brivaza.airpush.core.model.OperationResult
import kotlinx.coroutines.flow.StateFlow

interface FindRepository {
    val locationState: StateFlow<LocationSnapshot>

    suspend fun requestLocation(traceId: String): OperationResult<LocationSnapshot>

    /**
     * The span of history is given in whole days.
     */
    suspend fun trajectory(
        days: Int,
        traceId: String,
    ): OperationResult<List<LocationPoint>>

    suspend fun setRing(
        isEnabled: Boolean,
        traceId: String,
    ): OperationResult<Unit>
}
