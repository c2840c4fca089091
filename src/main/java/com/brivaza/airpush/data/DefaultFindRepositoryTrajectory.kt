package com.brivaza.airpush.data

import android.util.Log

import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.core.model.OperationResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

private suspend fun DefaultFindRepository.loadTrajectory(
    days: Int,
    traceId: String,
): OperationResult<List<LocationPoint>> {
    // Only 1, 3 or 7 days are accepted; any other range fails with no retry.
    if (days !in setOf(1, 3, 7)) return failure("find_range_unsupported", canRetry = false)
    return syncMutex.withLock {
        try {
            resolveTarget()
            val deviceId = activeDeviceId
            // The revision is read before the query so that a retarget during the read is caught
            // by the check below.
            val revision = targetRevision.get()
            val points = historyStore.query(deviceId, days)
            // The selected device may have changed while the history was being read.
            if (selectedIdentity() != deviceId || targetRevision.get() != revision) {
                return@withLock failure("find_target_changed", canRetry = true)
            }
            publishCache()
            Log.i("AirPushFindRepository", "event=find_trajectory_loaded trace_id=$traceId days=$days")
            OperationResult.Success(points)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            logStorageFailure(throwable)
            failure("find_storage_failed", canRetry = true)
        }
    }
}
