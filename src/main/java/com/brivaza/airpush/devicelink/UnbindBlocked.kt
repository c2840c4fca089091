/*
 * Refuses an unbind without contacting the device: it only logs the block and returns
 * repository.failure("device_selection_required", false).
 */
package com.brivaza.airpush.devicelink

import android.util.Log

import com.brivaza.airpush.core.model.OperationResult

internal suspend fun unbindBlocked(
    traceId: String,
    repository: DeviceLinkDeviceRepository,
): OperationResult<Unit> {
        Log.w("AirPushDeviceRepository", "event=device_unbind_blocked trace_id=$traceId reason=device_selection_required")
        return repository.failure("device_selection_required", false)
    }
