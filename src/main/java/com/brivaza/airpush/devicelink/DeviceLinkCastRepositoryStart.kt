/*
 * Starts a cast for one session while holding that session's operation mutex, so starts on the
 * same resources run one at a time. It first checks the share target and that the resources are
 * still current, and records the calling coroutine's job. It then checks preconditions, releases
 * any previous cast and claims the session through the coordinator. After that it prepares the
 * link, renderer, control binding and media URL, then loads and plays, calling ensureOwnerActive
 * between stages. Cancellation tears down the active trace and rethrows; other exceptions are
 * logged and turned into a failure result.
 */
package com.brivaza.airpush.devicelink

import android.net.Uri
import android.util.Log
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.CastSnapshot
import com.brivaza.airpush.core.model.OperationResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceLinkCastRepository.startCast(
    resources: DeviceLinkCastRepository.SessionResources,
    request: CastRequest,
    traceId: String,
): OperationResult<Unit> =
    resources.operationMutex.withLock {
        val shareTarget = request.shareTarget
        // A share target that is no longer current is rejected with a retryable failure before any
        // session state is touched.
        if (shareTarget != null && !highSpeedLink.isShareTargetCurrent(shareTarget, true)) {
            return@withLock failure("control_link_unavailable", canRetry = true)
        }
        // The job can be null when the context holds no Job; activeOperationJob is then set to
        // null and no completion handler is attached.
        val operationJob = currentCoroutineContext()[Job]
        synchronized(stateLock) {
            // This is an identity check, so a different resources object that is equal by value
            // still counts as stale; stale or closed resources are refused without retry.
            if (currentResources !== resources || resources.isClosed.get()) {
                return@withLock failure("cast_not_active", canRetry = false)
            }
            resources.activeOperationJob = operationJob
        }
        // Clear the job reference once this operation finishes, unless a newer one replaced it.
        operationJob?.invokeOnCompletion {
            synchronized(stateLock) {
                if (resources.activeOperationJob === operationJob) {
                    resources.activeOperationJob = null
                }
            }
        }
        try {
            if (!AirPushDeviceLink.isConnected()) {
                return@withLock failure("control_link_unavailable", canRetry = true)
            }
            // These checks run after the job is registered, so an early return here still lets the
            // completion handler clear the reference.
            if (traceId.isBlank()) {
                return@withLock failure("invalid_trace", canRetry = false)
            }
            if (request.contentUri.isBlank()) {
                return@withLock failure("media_unavailable", canRetry = false)
            }
            // The previous cast is released outside stateLock, so ownership must be checked again
            // before the claim below.
            releaseCurrentCastForReplace(resources)
            val acquired =
                synchronized(stateLock) {
                    // Because of short-circuiting, tryStartCast is only reached when the resources
                    // are still current and open. Clearing shareWifiSession stops a session
                    // captured for an earlier cast from being reused.
                    if (
                        currentResources !== resources ||
                        resources.isClosed.get() ||
                        !sessionCoordinator.tryStartCast(traceId)
                    ) {
                        false
                    } else {
                        resources.activeTraceId = traceId
                        resources.activeRequest = request
                        resources.shareWifiSession = null
                        true
                    }
                }
            if (!acquired) {
                return@withLock failure("session_busy", canRetry = true)
            }

            // A blank title becomes null here, and position and duration start at zero.
            updateState(
                resources,
                CastSnapshot(
                    traceId,
                    CastPhase.PREPARING,
                    request.title.takeIf { it.isNotBlank() },
                    0L,
                    0L,
                    null,
                ),
            )
            Log.i("AirPushCast", "event=cast_start trace_id=$traceId media_kind=${safeMediaKind(request.mediaKind)}")
            // ensureOwnerActive runs before onFailure, so a lost owner is detected before a link
            // failure is reported.
            highSpeedLink.ensureCastReady(
                90_000L,
                request.shareTarget,
            )
                .also { ensureOwnerActive(resources) }
                .onFailure {
                    return@withLock failActiveCast(resources, traceId, "high_speed_unavailable")
                }
            ensureOwnerActive(resources)
            // Only requests with a share target capture a Wi-Fi session; a null capture fails the
            // cast.
            request.shareTarget?.let { target ->
                resources.shareWifiSession =
                    highSpeedLink.captureShareSession(target)
                        ?: return@withLock failActiveCast(resources, traceId, "control_link_unavailable")
            }

            val castBase =
                resolveCastBase(resources)
                    ?: return@withLock failActiveCast(resources, traceId, "renderer_unavailable")
            if (!ensureControlBound(resources, castBase)) {
                return@withLock failActiveCast(resources, traceId, "control_link_unavailable")
            }
            ensureOwnerActive(resources)
            // The exception's message becomes the failure reason, falling back to
            // media_unavailable when the message is null.
            val mediaUrl =
                resolveTargetUrl(resources, request)
                    .also { ensureOwnerActive(resources) }
                    .getOrElse { exception ->
                        return@withLock failActiveCast(
                            resources,
                            traceId,
                            exception.message ?: "media_unavailable",
                        )
                    }
            val displayName = request.title.takeIf { it.isNotBlank() } ?: resolveDisplayName(request.contentUri)
            val mimeType =
                if (request.contentUri.startsWith("content:")) {
                    applicationContext.contentResolver.getType(Uri.parse(request.contentUri))
                } else {
                    null
                } ?: when (request.mediaKind) {
                    "image" -> "image/*"
                    "audio", "music" -> "audio/*"
                    else -> "video/*"
                }
            ensureOwnerActive(resources)
            if (
                !resources.castController.load(
                    mediaUrl,
                    displayName,
                    request.mediaKind,
                    mimeType,
                    resources.activeMediaTlsFp,
                )
            ) {
                return@withLock failActiveCast(resources, traceId, "control_link_unavailable")
            }

            ensureOwnerActive(resources)
            // Images are loaded but never sent a play command.
            if (request.mediaKind != "image") {
                if (!playWithRetry(resources)) {
                    return@withLock failActiveCast(resources, traceId, "control_link_unavailable")
                }
            }

            // The phase stays PREPARING, now with the resolved display name, until polling reports
            // progress.
            updateState(resources, CastSnapshot(traceId, CastPhase.PREPARING, displayName, 0L, 0L, null))
            startPolling(resources, traceId)
            OperationResult.Success(Unit)
        } catch (error: CancellationException) {
            if (isActiveTrace(resources, traceId)) {
                cleanupSession(resources, traceId)
                updateState(resources, DeviceLinkCastRepository.IDLE_SNAPSHOT)
            }
            throw error
        } catch (error: Exception) {
            Log.e(
                "AirPushCast",
                "event=cast_operation_failed trace_id=$traceId reason=${error.javaClass.simpleName}",
            )
            if (isActiveTrace(resources, traceId)) {
                failActiveCast(resources, traceId, "control_link_unavailable")
            } else {
                failure("control_link_unavailable", canRetry = true)
            }
        }
    }
