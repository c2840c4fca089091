/*
 * Runs a media cast session to a renderer over a high-speed device link. It turns the request into
 * a playable URL, serving local media over HTTPS, and binds control to the link's network. It then
 * polls the renderer once per second and publishes snapshots through a StateFlow. All per-session
 * objects live in a SessionResources owner; each public call captures the current owner under
 * stateLock, then works on the IO dispatcher under that owner's operationMutex.
 * prepareForConnectionChange swaps in a fresh owner and closes the old one, so the owner checks
 * used throughout make stale work fail or be dropped.
 */
package com.brivaza.airpush.devicelink

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import com.brivaza.airpush.core.model.CastPhase
import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.CastSnapshot
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.devicelink.cast.SoftApCastController
import com.brivaza.airpush.domain.CastRepository
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implements CastRepository; the passed context is only used to take its application context, so
 * no shorter-lived context is retained.
 */
class DeviceLinkCastRepository(
    context: Context,
    internal val sessionCoordinator: SessionCoordinator,
    internal val highSpeedLink: DeviceHighSpeedLink,
    private val ioDispatcher: CoroutineDispatcher,
) : CastRepository {
    companion object {
        private const val TAG = "AirPushCast"
        private const val POLL_INTERVAL_MS = 1_000L
        private const val PLAY_RETRY_DELAY_MS = 400L
        /**
         * Serves two roles in polling: the longest tolerated gap between successful renderer
         * reads, and the setup deadline for leaving pre-play states.
         */
        private const val CONTROL_TIMEOUT_MILLIS = 30_000L
        private const val HIGH_SPEED_TIMEOUT_MILLIS = 90_000L
        /**
         * Display titles are cut to this many characters before they reach a snapshot.
         */
        private const val MAX_TITLE_LENGTH = 120
        private const val DEFAULT_MEDIA_TITLE = "Media"
        private const val DEFAULT_SOFTAP_GATEWAY = "192.168.88.88"
        private const val ERROR_CAST_NOT_ACTIVE = "cast_not_active"
        private const val ERROR_CONTROL_LINK_UNAVAILABLE = "control_link_unavailable"

        private const val ERROR_HIGH_SPEED_UNAVAILABLE = "high_speed_unavailable"
        private const val ERROR_MEDIA_SERVER_FAILED = "media_server_failed"
        private const val ERROR_MEDIA_UNAVAILABLE = "media_unavailable"
        private const val ERROR_PRIVATE_ADDRESS_REQUIRED = "private_address_required"
        private const val ERROR_RENDERER_UNAVAILABLE = "renderer_unavailable"
        private const val ERROR_SESSION_BUSY = "session_busy"
        private const val ERROR_INVALID_TRACE = "invalid_trace"
        /**
         * Published after stop and after a connection change; because updateState skips equal
         * values, republishing it while already idle emits nothing.
         */
        internal val IDLE_SNAPSHOT = CastSnapshot(
            traceId = null,
            phase = CastPhase.IDLE,
            title = null,
            positionMillis = 0L,
            durationMillis = 0L,
            failureCode = null,
        )
    }

    internal val applicationContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing poll job from cancelling the other children of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Guards currentResources, each owner's activeTraceId, activeRequest, shareWifiSession and
     * pollJob, and every write to mutableCastState.
     */
    internal val stateLock = Any()
    internal val mutableCastState = MutableStateFlow(IDLE_SNAPSHOT)
    /**
     * Only prepareForConnectionChange replaces this; identity comparisons (===) against it decide
     * whether an owner is still live.
     */
    internal var currentResources = SessionResources(applicationContext)
    override val castState: StateFlow<CastSnapshot> = mutableCastState.asStateFlow()

    /**
     * Per-connection bundle of session state; isClosed is set once when the owner is replaced and
     * is never cleared here, so a closed owner stays closed.
     */
    internal class SessionResources(context: Context) {
        val mediaServer = MediaHttpServer(context)
        val castController = SoftApCastController()
        // Serializes setPlaying, seek, stop and the poll loop's state decisions for this owner.
        val operationMutex = Mutex()
        val isClosed = AtomicBoolean(false)
        var activeTraceId: String? = null
        var activeRequest: CastRequest? = null
        var shareWifiSession: DeviceHighSpeedLink.ShareWifiSession? = null
        var activeMediaToken: String? = null
        var activeMediaTlsFp: String? = null
        var activeOperationJob: Job? = null
        var isControlBound = false
        var pollJob: Job? = null
    }

    override suspend fun start(request: CastRequest, traceId: String): OperationResult<Unit> {
        // The owner is captured before switching dispatchers, so a replacement during the call
        // leaves it tied to the old owner, where the owner checks reject it.
        val owner = synchronized(stateLock) { currentResources }
        return withContext(ioDispatcher) { startCast(owner, request, traceId) }
    }

    override suspend fun setPlaying(isPlaying: Boolean, traceId: String): OperationResult<Unit> {
        val owner = synchronized(stateLock) { currentResources }
        return withContext(ioDispatcher) {
            owner.operationMutex.withLock {
                // A blank or stale trace is reported as not retryable, since repeating the call
                // cannot make it active again.
                if (!isActiveTrace(owner, traceId)) return@withLock failure(ERROR_CAST_NOT_ACTIVE, canRetry = false)
                val applied = try {
                    ensureOwnerActive(owner)
                    // Play is attempted up to three times through playWithRetry, while pause is
                    // sent once.
                    if (isPlaying) playWithRetry(owner) else owner.castController.pause()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=cast_set_playing_failed trace_id=$traceId reason=${error.javaClass.simpleName}")
                    false
                }
                // A false from the controller and a caught exception both end here as a retryable
                // control-link failure.
                if (!applied) return@withLock failure(ERROR_CONTROL_LINK_UNAVAILABLE, canRetry = true)
                // The phase is set as soon as the command is accepted; the next poll overwrites it
                // with whatever the renderer reports.
                updateState(
                    owner,
                    mutableCastState.value.copy(phase = if (isPlaying) CastPhase.PLAYING else CastPhase.PAUSED),
                )
                OperationResult.Success(Unit)
            }
        }
    }

    override suspend fun seek(positionMillis: Long, traceId: String): OperationResult<Unit> {
        val owner = synchronized(stateLock) { currentResources }
        return withContext(ioDispatcher) {
            owner.operationMutex.withLock {
                if (!isActiveTrace(owner, traceId)) return@withLock failure(ERROR_CAST_NOT_ACTIVE, canRetry = false)
                // Negative positions are clamped, e.g. -500 becomes 0; there is no upper bound
                // against the duration.
                val target = positionMillis.coerceAtLeast(0L)
                val applied = try {
                    ensureOwnerActive(owner)
                    owner.castController.seek(target)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=cast_seek_failed trace_id=$traceId reason=${error.javaClass.simpleName}")
                    false
                }
                if (!applied) return@withLock failure(ERROR_CONTROL_LINK_UNAVAILABLE, canRetry = true)
                updateState(owner, mutableCastState.value.copy(positionMillis = target))
                OperationResult.Success(Unit)
            }
        }
    }

    override suspend fun stop(traceId: String): OperationResult<Unit> {
        val owner = synchronized(stateLock) { currentResources }
        return withContext(ioDispatcher) {
            owner.operationMutex.withLock {
                if (!isActiveTrace(owner, traceId)) return@withLock failure(ERROR_CAST_NOT_ACTIVE, canRetry = false)
                // Stop errors are logged and swallowed so local cleanup always runs; once the
                // trace is active, stop returns Success even if the renderer never received it.
                try {
                    owner.castController.stop()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=cast_stop_failed trace_id=$traceId reason=${error.javaClass.simpleName}")
                }
                cleanupSession(owner, traceId)
                updateState(owner, IDLE_SNAPSHOT)
                OperationResult.Success(Unit)
            }
        }
    }

    suspend fun prepareForConnectionChange(deadlineElapsedMillis: Long) {
        withContext(ioDispatcher) {
            // The replacement is built before taking the lock, so its construction stays outside
            // the critical section.
            val replacement = SessionResources(applicationContext)
            val previous: SessionResources
            val traceId: String?
            val operationJob: Job?
            // Publishing the replacement under the state lock seals admission for the old owner.
            // The old operation is then cancelled and its SoftAP stop runs within the given deadline.
            synchronized(stateLock) {
                previous = currentResources
                traceId = previous.activeTraceId
                operationJob = previous.activeOperationJob
                previous.activeOperationJob = null
                previous.isClosed.set(true)
                previous.activeTraceId = null
                previous.activeRequest = null
                currentResources = replacement
            }
            // The old owner's recorded operation job is cancelled only after the swap, so it
            // cannot see a still-current owner when it resumes.
            operationJob?.cancel(CancellationException("connection_changed"))
            // The old poll loop would also exit on its next isActiveTrace check; stopping it here
            // ends it without waiting for that tick.
            stopPolling(previous)
            try {
                val stopSent = previous.castController.stopForConnectionChange(deadlineElapsedMillis)
                Log.i(TAG, "event=cast_connection_change_stop sent=$stopSent")
            } finally {
                previous.mediaServer.stop()
                unbindControl(previous)
                // finishCast is only called when the old owner had an active trace.
                traceId?.let(sessionCoordinator::finishCast)
                // Idle is published through the replacement because updateState rejects the
                // now-closed previous owner.
                updateState(replacement, IDLE_SNAPSHOT)
            }
        }
    }

    /**
     * Returns null when there is no transfer endpoint, the endpoint has no network, or the
     * endpoint's owner is no longer current; otherwise the result of the privacy policy for the
     * endpoint base URL.
     */
    internal fun resolveCastBase(owner: SessionResources): String? {
        ensureOwnerActive(owner)
        val transferEndpoint = highSpeedLink.captureTransferEndpoint() ?: return null
        transferEndpoint.route.network ?: return null
        if (!transferEndpoint.isOwnerCurrent()) return null
        return PrivacyNetworkPolicy.approvedPrivateHttpsBase(
            transferEndpoint.baseUrl,
            8_765,
        )
    }

    /**
     * Binds only when the captured endpoint's base URL equals castBase and, if a share session
     * exists, its network is the endpoint's network; the lambda handed to bind reports whether
     * both this owner and the endpoint are still current.
     */
    private fun bindControl(owner: SessionResources, castBase: String?): Boolean {
        ensureOwnerActive(owner)
        val endpoint = highSpeedLink.captureTransferEndpoint() ?: return false
        val network = endpoint.route.network ?: return false
        val shareNetwork = owner.shareWifiSession?.route?.network
        // Control must stay on the network negotiated for the current share route.
        if (endpoint.baseUrl != castBase || (shareNetwork != null && shareNetwork != network)) {
            return false
        }
        return try {
            owner.castController.bind(
                network,
                endpoint.baseUrl,
                endpoint.fingerprint,
                endpoint.controlToken,
            ) {
                val owned = synchronized(stateLock) {
                    currentResources === owner && !owner.isClosed.get()
                }
                owned && endpoint.isOwnerCurrent()
            }
            // Replacement can happen while bind runs; the re-check throws, the catch below turns
            // that into false, and isControlBound is only set after the re-check passes.
            ensureOwnerActive(owner)
            owner.isControlBound = true
            Log.i(TAG, "event=cast_bind_control ok=true tls=true")
            true
        } catch (error: Exception) {
            Log.w(TAG, "event=cast_bind_control_failed reason=${error.javaClass.simpleName}")
            false
        }
    }

    /**
     * Always rebinds through bindControl; there is no shortcut when isControlBound is already
     * true.
     */
    internal fun ensureControlBound(owner: SessionResources, castBase: String?): Boolean {
        return bindControl(owner, castBase)
    }

    /**
     * Makes at most three play attempts, 400 ms apart, so failure adds about 800 ms of delay; the
     * owner is re-checked before each attempt, so a replacement stops the retries by throwing.
     */
    internal suspend fun playWithRetry(owner: SessionResources): Boolean {
        ensureOwnerActive(owner)
        if (owner.castController.play()) return true
        delay(PLAY_RETRY_DELAY_MS)
        ensureOwnerActive(owner)
        if (owner.castController.play()) return true
        delay(PLAY_RETRY_DELAY_MS)
        ensureOwnerActive(owner)
        return owner.castController.play()
    }

    /**
     * The controller is always cleared, but the process-wide network binding is only reset when
     * this owner set it; errors from resetting it are ignored.
     */
    private fun unbindControl(owner: SessionResources) {
        owner.castController.clear()
        if (owner.isControlBound) {
            val cm = applicationContext.getSystemService(ConnectivityManager::class.java)
            runCatching { cm?.bindProcessToNetwork(null) }
            Log.i(TAG, "event=cast_unbind_control ok=true")
        }
        owner.isControlBound = false
    }

    internal fun startPolling(owner: SessionResources, traceId: String) {
        // Stopping any earlier job first keeps at most one poll job per owner.
        stopPolling(owner)
        // Polls the renderer once per second while this trace stays active.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Both clocks start when the job body first runs, so the setup deadline is 30 000 ms
            // after polling begins and does not move.
            var lastSuccessfulControlMillis = SystemClock.elapsedRealtime()
            val controlDeadlineMillis = lastSuccessfulControlMillis + CONTROL_TIMEOUT_MILLIS
            while (isActive) {
                // The delay comes first, so the first renderer read happens one second after
                // polling starts.
                delay(POLL_INTERVAL_MS)
                if (!isActiveTrace(owner, traceId)) return@launch
                if (!highSpeedLink.isReady()) {
                    // A lost High Speed route fails the cast before any Control state is read.
                    owner.operationMutex.withLock {
                        // The trace is re-checked under the mutex because stop or a replacement
                        // may have ended it after the unlocked check above.
                        if (isActiveTrace(owner, traceId)) failActiveCast(owner, traceId, ERROR_HIGH_SPEED_UNAVAILABLE)
                    }
                    return@launch
                }
                // The renderer read happens outside the mutex, so a slow response does not block
                // setPlaying, seek or stop.
                val remoteState = try {
                    owner.castController.state()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    Log.w(TAG, "event=cast_poll_failed trace_id=$traceId reason=${error.javaClass.simpleName}")
                    null
                }
                owner.operationMutex.withLock {
                    // Re-checked after taking the mutex because the trace may have ended while the
                    // read was in flight.
                    if (!isActiveTrace(owner, traceId)) return@launch
                    val now = SystemClock.elapsedRealtime()
                    if (remoteState == null) {
                        // Failed reads are tolerated until 30 s pass since the last success, e.g.
                        // last success at 10 000 ms fails only once now reaches 40 000 ms.
                        if (now - lastSuccessfulControlMillis >= CONTROL_TIMEOUT_MILLIS) {
                            failActiveCast(owner, traceId, ERROR_CONTROL_LINK_UNAVAILABLE)
                            return@launch
                        }
                    } else {
                        lastSuccessfulControlMillis = now
                        val current = mutableCastState.value
                        // While preparing, a "stopped" report is treated as not started yet rather
                        // than as completion; any other state is applied at once.
                        if (current.phase == CastPhase.PREPARING) {
                            if (remoteState.state in setOf("idle", "loading", "stopped")) {
                                // Pre-play states are tolerated until the setup deadline passes.
                                if (now >= controlDeadlineMillis) {
                                    failActiveCast(owner, traceId, ERROR_CONTROL_LINK_UNAVAILABLE)
                                    return@launch
                                }
                            } else {
                                applyRemoteState(owner, traceId, remoteState)
                            }
                        } else {
                            applyRemoteState(owner, traceId, remoteState)
                        }
                    }
                }
            }
        }
        // A replacement can complete between admission and starting the lazy job. Only publish work
        // for the still-current, uncancelled owner; stale work is cancelled before it can poll.
        val canStart = synchronized(stateLock) {
            if (currentResources === owner && !owner.isClosed.get()) {
                owner.pollJob = job
                true
            } else {
                false
            }
        }
        // A stale job is cancelled before its body ever runs.
        if (canStart) job.start() else job.cancel()
    }

    /**
     * Releases the trace, request, share session and media token but leaves the control binding
     * and media server running; returns early when no trace is active.
     */
    internal fun releaseCurrentCastForReplace(owner: SessionResources) {
        val previousTraceId = synchronized(stateLock) { owner.activeTraceId }
        if (previousTraceId == null && synchronized(stateLock) { owner.activeTraceId } == null) return
        Log.i(TAG, "event=cast_replace_release previous=${previousTraceId ?: owner.activeTraceId} keep_control=${owner.isControlBound}")
        stopPolling(owner)
        owner.mediaServer.unregister(owner.activeMediaToken)
        owner.activeMediaToken = null
        owner.activeMediaTlsFp = null
        synchronized(stateLock) {
            owner.activeTraceId = null
            owner.activeRequest = null
            owner.shareWifiSession = null
        }
        // The coordinator is told about the previous trace only after the owner's fields are
        // cleared.
        previousTraceId?.let(sessionCoordinator::finishCast)
    }

    /**
     * The job is taken and cleared under the lock, then cancelled outside it.
     */
    private fun stopPolling(owner: SessionResources) {
        val previous = synchronized(stateLock) {
            owner.pollJob.also { owner.pollJob = null }
        }
        previous?.cancel()
    }

    private fun applyRemoteState(
        owner: SessionResources,
        traceId: String,
        state: SoftApCastController.PlaybackState,
    ) {
        val current = mutableCastState.value
        // Reports for a trace other than the published one are dropped.
        if (current.traceId != traceId) return
        when (state.state) {
            "stopped", "completed" -> {
                // The renderer finished; release the session before reporting completion.
                cleanupSession(owner, traceId)
                updateState(
                    owner,
                    current.copy(
                        phase = CastPhase.COMPLETED,
                        positionMillis = state.positionMs.coerceAtLeast(0L),
                        durationMillis = state.durationMs.coerceAtLeast(0L),
                        title = state.title ?: current.title,
                    ),
                )
            }
            "error" -> failActiveCast(owner, traceId, state.error ?: ERROR_CONTROL_LINK_UNAVAILABLE)
            else -> updateState(
                owner,
                current.copy(
                    phase = when (state.state) {
                        "playing" -> CastPhase.PLAYING
                        "paused" -> CastPhase.PAUSED
                        "idle", "loading" -> CastPhase.PREPARING
                        else -> current.phase
                    },
                    positionMillis = state.positionMs.coerceAtLeast(0L),
                    durationMillis = state.durationMs.coerceAtLeast(0L),
                    title = state.title ?: current.title,
                ),
            )
        }
    }

    /**
     * http and https URIs pass through unchanged with no local server and no TLS fingerprint; file
     * and content URIs need a private IPv4 local address and a started media server, and any other
     * scheme fails with media_unavailable.
     */
    internal suspend fun resolveTargetUrl(owner: SessionResources, request: CastRequest): Result<String> {
        ensureOwnerActive(owner)
        val uri = Uri.parse(request.contentUri)
        return when (uri.scheme) {
            "http", "https" -> {
                owner.activeMediaTlsFp = null
                Result.success(request.contentUri)
            }
            "file", "content" -> {
                val localAddress = highSpeedLink.localAddress()
                if (localAddress == null || !PrivacyNetworkPolicy.isPrivateIpv4Address(localAddress)) {
                    Result.failure(IllegalStateException(ERROR_PRIVATE_ADDRESS_REQUIRED))
                } else {
                    // Local media is served over HTTPS from this device's private address.
                    val mimeType = applicationContext.contentResolver.getType(uri)
                    val mediaSession = owner.mediaServer.start(uri, mimeType)
                        ?: run {
                            return Result.failure(IllegalStateException(ERROR_MEDIA_SERVER_FAILED))
                        }
                    // If the owner was replaced, the failure is returned rather than thrown, so
                    // callers see it in the Result.
                    if (!isOwnerCurrent(owner)) {
                        // The owner was replaced while the server started; release its token and listener.
                        owner.mediaServer.unregister(mediaSession.token)
                        owner.mediaServer.stop()
                        return Result.failure(CancellationException("connection_changed"))
                    }
                    owner.activeMediaToken = mediaSession.token
                    owner.activeMediaTlsFp = mediaSession.tlsFingerprintSha256
                    Result.success("https://$localAddress:${mediaSession.port}/media/${mediaSession.token}")
                }
            }
            else -> Result.failure(IllegalArgumentException(ERROR_MEDIA_UNAVAILABLE))
        }
    }

    internal fun resolveDisplayName(contentUri: String): String {
        val uri = Uri.parse(contentUri)
        return when (uri.scheme) {
            "http", "https" -> uri.lastPathSegment?.take(MAX_TITLE_LENGTH)
            else -> runCatching {
                applicationContext.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()?.take(MAX_TITLE_LENGTH)
        }.orEmpty().ifBlank { DEFAULT_MEDIA_TITLE }
    }

    /**
     * Cleanup runs before the FAILED snapshot is published; the title is kept, position and
     * duration are zeroed, and the returned failure is always retryable.
     */
    internal fun failActiveCast(owner: SessionResources, traceId: String, errorCode: String): OperationResult<Unit> {
        cleanupSession(owner, traceId)
        updateState(
            owner,
            CastSnapshot(
                traceId = traceId,
                phase = CastPhase.FAILED,
                title = mutableCastState.value.title,
                positionMillis = 0L,
                durationMillis = 0L,
                failureCode = errorCode,
            ),
        )
        Log.e(TAG, "event=cast_failed trace_id=$traceId error_code=$errorCode")
        return failure(errorCode, canRetry = true)
    }

    internal fun cleanupSession(owner: SessionResources, traceId: String) {
        synchronized(stateLock) {
            // Makes cleanup run once per trace: a second call for the same trace, or a call for
            // another trace, returns without touching anything.
            if (owner.activeTraceId != traceId) return
            owner.activeTraceId = null
            owner.activeRequest = null
            owner.shareWifiSession = null
            sessionCoordinator.finishCast(traceId)
        }
        // When called from the poll loop this cancels that same job, which then returns right
        // after.
        stopPolling(owner)
        owner.mediaServer.unregister(owner.activeMediaToken)
        owner.activeMediaToken = null
        owner.activeMediaTlsFp = null
        owner.mediaServer.stop()
        unbindControl(owner)
    }

    internal fun isActiveTrace(owner: SessionResources, traceId: String): Boolean {
        // A blank trace id is never active, whatever the owner holds.
        if (traceId.isBlank()) return false
        return synchronized(stateLock) {
            currentResources === owner && !owner.isClosed.get() && owner.activeTraceId == traceId
        }
    }

    internal fun updateState(owner: SessionResources, nextState: CastSnapshot) {
        synchronized(stateLock) {
            // Writes from a stale or closed owner are dropped, and equal snapshots are skipped so
            // collectors see no duplicate emission.
            if (currentResources !== owner || owner.isClosed.get() || mutableCastState.value == nextState) return
            mutableCastState.value = nextState
        }
    }

    private fun isOwnerCurrent(owner: SessionResources): Boolean {
        return synchronized(stateLock) { currentResources === owner && !owner.isClosed.get() }
    }

    /**
     * Throws CancellationException with a reason when the owner was replaced, the request's share
     * target is no longer current on a ready link, or the share session's route changed.
     */
    internal fun ensureOwnerActive(owner: SessionResources) {
        if (!isOwnerCurrent(owner)) throw CancellationException("connection_changed")
        owner.activeRequest?.shareTarget?.let { target ->
            // The share target must still be current on a ready link.
            if (!highSpeedLink.isShareTargetCurrent(target, true)) {
                throw CancellationException("share_target_changed")
            }
        }
        owner.shareWifiSession?.let { session ->
            if (!highSpeedLink.isShareSessionCurrent(session)) throw CancellationException("share_route_changed")
        }
    }

    /**
     * Only the listed kinds pass; anything else, e.g. "podcast", becomes "media".
     */
    internal fun safeMediaKind(mediaKind: String): String {
        return when (mediaKind) {
            "audio", "music", "image", "video", "online" -> mediaKind
            else -> "media"
        }
    }

    /**
     * Wraps an error code and its retry flag into the Failure result that every method here
     * returns.
     */
    internal fun failure(errorCode: String, canRetry: Boolean): OperationResult.Failure {
        return OperationResult.Failure(OperationFailure(errorCode, canRetry))
    }
}
