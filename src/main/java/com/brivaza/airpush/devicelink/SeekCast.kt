/*
 * Seeks the active cast to a position under the session's operation mutex, so it never overlaps
 * another seek, play, pause or stop on the same session. It confirms under stateLock that the
 * session is still current, records the running job, then sends the seek and mirrors the new
 * position into the cast state. Cancellation resets to idle and other exceptions end the active
 * cast.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.OperationResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceLinkCastRepository.seekCast(
    owner: DeviceLinkCastRepository.SessionResources,
    traceId: String,
    positionMillis: Long,
): OperationResult<Unit> {
    return owner.operationMutex.withLock {
        val operationJob = currentCoroutineContext()[Job]
        synchronized(stateLock) {
            // Identity check: a replaced or closed session gets "cast_not_active" without reaching
            // the controller.
            if (currentResources !== owner || owner.isClosed.get()) {
                return@withLock failure("cast_not_active", false)
            }
            owner.activeOperationJob = operationJob
        }
        // Clears the slot only if it still holds this job, so a later operation's job is not
        // wiped.
        operationJob?.invokeOnCompletion {
            synchronized(stateLock) {
                if (owner.activeOperationJob === operationJob) owner.activeOperationJob = null
            }
        }
        try {
            if (!isActiveTrace(owner, traceId)) return@withLock failure("cast_not_active", false)
            if (!owner.isControlBound) return@withLock failure("renderer_unavailable", true)
            // A negative request such as -500 becomes 0.
            val safePositionMillis = positionMillis.coerceAtLeast(0L)
            if (!owner.castController.seek(safePositionMillis)) return@withLock failure("control_link_unavailable", true)
            updateState(owner, mutableCastState.value.copy(positionMillis = safePositionMillis))
            OperationResult.Success(Unit)
        } catch (error: CancellationException) {
            // Cancellation tears down the session only if its trace is still current, then
            // rethrows.
            if (isActiveTrace(owner, traceId)) {
                cleanupSession(owner, traceId)
                updateState(owner, DeviceLinkCastRepository.IDLE_SNAPSHOT)
            }
            throw error
        } catch (error: Exception) {
            Log.e(
                "AirPushCast",
                "event=cast_operation_failed trace_id=$traceId reason=${error::class.java.simpleName}",
            )
            if (isActiveTrace(owner, traceId)) failActiveCast(owner, traceId, "control_link_unavailable")
            else failure("control_link_unavailable", true)
        }
    }
}
