/*
 * Plays or pauses the active cast through the same locked sequence as seeking: the mutex, the
 * current-session check under stateLock, job registration, then the controller call. Only an
 * accepted command moves the phase to PLAYING or PAUSED. Cancellation resets the session to idle
 * and other exceptions fail the active cast.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.OperationResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceLinkCastRepository.setPlayingCast(
    owner: DeviceLinkCastRepository.SessionResources,
    traceId: String,
    isPlaying: Boolean,
): OperationResult<Unit> {
    return owner.operationMutex.withLock {
        val operationJob = currentCoroutineContext()[Job]
        synchronized(stateLock) {
            if (currentResources !== owner || owner.isClosed.get()) {
                return@withLock failure("cast_not_active", false)
            }
            // Written under stateLock together with the check above, so the check and the
            // registration happen as one step.
            owner.activeOperationJob = operationJob
        }
        operationJob?.invokeOnCompletion {
            synchronized(stateLock) {
                if (owner.activeOperationJob === operationJob) owner.activeOperationJob = null
            }
        }
        try {
            if (!isActiveTrace(owner, traceId)) return@withLock failure("cast_not_active", false)
            val accepted = when {
                // An unbound control link returns "renderer_unavailable" straight from the when,
                // before any command is sent.
                !owner.isControlBound -> return@withLock failure("renderer_unavailable", true)
                isPlaying -> owner.castController.play()
                else -> owner.castController.pause()
            }
            // A rejected play or pause leaves the phase untouched and reports
            // "control_link_unavailable".
            if (!accepted) return@withLock failure("control_link_unavailable", true)
            updateState(
                owner,
                mutableCastState.value.copy(phase = if (isPlaying) CastPhase.PLAYING else CastPhase.PAUSED),
            )
            OperationResult.Success(Unit)
        } catch (error: CancellationException) {
            if (isActiveTrace(owner, traceId)) {
                cleanupSession(owner, traceId)
                updateState(owner, DeviceLinkCastRepository.IDLE_SNAPSHOT)
            }
            // Rethrown so the caller's coroutine still sees the cancellation.
            throw error
        } catch (error: Exception) {
            Log.e(
                "AirPushCast",
                "event=cast_operation_failed trace_id=$traceId reason=${error::class.java.simpleName}",
            )
            // Only a trace that is still current is failed through failActiveCast; a stale one
            // just gets a failure result.
            if (isActiveTrace(owner, traceId)) failActiveCast(owner, traceId, "control_link_unavailable")
            else failure("control_link_unavailable", true)
        }
    }
}
