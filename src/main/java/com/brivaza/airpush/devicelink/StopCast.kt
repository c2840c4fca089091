/*
 * Stops the active cast and tears the session down once the trace is confirmed current, even when
 * the renderer did not accept the stop. Like seek and play, it runs under the session's operation
 * mutex, checks the session under stateLock and registers the running job before acting.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.OperationResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceLinkCastRepository.stopCast(
    owner: DeviceLinkCastRepository.SessionResources,
    traceId: String,
): OperationResult<Unit> {
    return owner.operationMutex.withLock {
        val operationJob = currentCoroutineContext()[Job]
        synchronized(stateLock) {
            if (currentResources !== owner || owner.isClosed.get()) {
                return@withLock failure("cast_not_active", false)
            }
            owner.activeOperationJob = operationJob
        }
        operationJob?.invokeOnCompletion {
            synchronized(stateLock) {
                if (owner.activeOperationJob === operationJob) owner.activeOperationJob = null
            }
        }
        try {
            if (!isActiveTrace(owner, traceId)) return@withLock failure("cast_not_active", false)
            // STOPPING is published before the controller call so observers see the stop in
            // progress.
            updateState(owner, mutableCastState.value.copy(phase = CastPhase.STOPPING))
            // The && short-circuit skips stop() when control is not bound; controlSent is then
            // false but cleanup still runs.
            val controlSent = owner.isControlBound && owner.castController.stop()
            cleanupSession(owner, traceId)
            // IDLE_SNAPSHOT replaces the state wholesale rather than copying fields from the old
            // one.
            updateState(owner, DeviceLinkCastRepository.IDLE_SNAPSHOT)
            Log.i("AirPushCast", "event=cast_stop trace_id=$traceId sent=$controlSent")
            OperationResult.Success(Unit)
        } catch (error: CancellationException) {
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
            // An exception from stop() or cleanup ends up here.
            if (isActiveTrace(owner, traceId)) failActiveCast(owner, traceId, "control_link_unavailable")
            else failure("control_link_unavailable", true)
        }
    }
}
