/*
 * Drives a device-finding screen by merging a stream of location snapshots, user actions, a
 * once-a-minute refresh loop, trajectory playback and walking navigation into one StateFlow of UI
 * state, with one-off failure effects sent through a small shared flow. Network-bound actions run
 * in coroutines serialized by a mutex. Counters (failure epoch, loading generation, navigation
 * generation) and captured revisions let late results be dropped instead of overwriting newer
 * state. Enter starts the refresh loop and Exit tears it down. Navigation needs both a device
 * location and a phone location update before a route is planned.
 */
package com.brivaza.airpush.feature.device

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.FindSyncState
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.ObserveFindLocationUseCase
import com.brivaza.airpush.domain.QueryTrajectoryUseCase
import com.brivaza.airpush.domain.RequestDeviceLocationUseCase
import com.brivaza.airpush.domain.SetFindRingUseCase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.cos
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The observe use case is only used in init, so it is a plain constructor parameter rather than a
 * property.
 */
class FindViewModel(
    observeFindLocationUseCase: ObserveFindLocationUseCase,
    private val requestDeviceLocationUseCase: RequestDeviceLocationUseCase,
    private val queryTrajectoryUseCase: QueryTrajectoryUseCase,
    private val setFindRingUseCase: SetFindRingUseCase,
    private val navigationLocationSource: PhoneNavigationLocationSource,
    private val walkingRoutePlanner: WalkingRoutePlanner
) : ViewModel() {
    /**
     * Serializes every launched action body and each refresh-loop iteration, so location,
     * trajectory and ring requests never overlap.
     */
    private val actionMutex = Mutex()
    /**
     * Positional arguments must keep FindUiState's constructor order; the initial state has an
     * empty trajectory and inactive navigation with no route.
     */
    internal val mutableUiState = MutableStateFlow(
        FindUiState(
            null,
            null,
            emptyList(),
            3,
            false,
            false,
            null,
            1.0f,
            0,
            false,
            FindSyncState(null, null, 0L, 0L),
            FindNavigationState(false, false, null, null, null, null)
        )
    )
    /**
     * With no replay, effects emitted while nobody collects are dropped; the extra buffer lets
     * emit return without waiting on slow collectors until eight effects are pending.
     */
    private val mutableUiEffect = MutableSharedFlow<FindUiEffect>(extraBufferCapacity = 8)
    private var actionJob: Job? = null
    private var refreshJob: Job? = null
    internal var loadingFinishJob: Job? = null
    private var loadingStartedElapsedMillis = 0L
    /**
     * Bumped by beginLoading and cancelLoading, so a finishLoading call carrying an older
     * generation is ignored.
     */
    internal var loadingGeneration = 0L

    // Bumped whenever results of pending requests must no longer surface failures.
    internal var failureEpoch = 0
    internal var isPageVisible = false
    /**
     * The Long.MIN_VALUE starting revisions make the first snapshot count as a history and target
     * change unless its revisions equal that value.
     */
    internal var displayedHistoryRevision = Long.MIN_VALUE
    internal var displayedDeviceId = ""
    internal var displayedTargetRevision = Long.MIN_VALUE
    private var cacheReadJob: Job? = null
    private var playbackJob: Job? = null
    private var navigationLocationJob: Job? = null
    internal var locationDeadlineJob: Job? = null
    internal var routeJob: Job? = null
    /**
     * Start time of the latest route planning, used to throttle replanning to
     * MIN_REPLAN_INTERVAL_MILLIS.
     */
    private var lastPlanningElapsedMillis: Long? = null
    internal var lastPhoneFix: PhoneNavigationFix? = null
    /**
     * Reset to zero whenever navigation starts or stops.
     */
    internal var offRouteFixCount = 0
    /**
     * Bumped on every navigation start and stop; navigation coroutines capture it and give up when
     * it no longer matches.
     */
    internal var navigationGeneration = 0L
    /**
     * Set by Exit when navigation should come back, and consumed by the next Enter.
     */
    private var shouldResumeNavigation = false

    val uiState: StateFlow<FindUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<FindUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        viewModelScope.launch { FindLocationObserver(observeFindLocationUseCase, this@FindViewModel).run() }
    }

    fun onPhoneLocationPermissionRevoked() {
        // Uses shouldResume false so the next Enter does not restart navigation without
        // permission.
        stopNavigation(shouldResume = false)
    }

    /**
     * Enter, Exit, navigation, playback and dismiss actions are handled synchronously and return.
     * The rest cancel earlier work as needed and run in a new actionJob under the mutex.
     */
    fun onAction(action: FindUiAction) {
        if (action is FindUiAction.Enter) {
            startPageRefresh(action.days)
            return
        }
        if (action is FindUiAction.Exit) {
            // Navigation stops first so an active session is remembered for resume. Clearing
            // isPageVisible makes cache reads and route planning bail out, and the epoch bump
            // silences failures from requests still in flight.
            stopNavigation(shouldResume = true)
            isPageVisible = false
            cacheReadJob?.cancel()
            cacheReadJob = null
            failureEpoch += 1
            refreshJob?.cancel()
            refreshJob = null
            actionJob?.cancel()
            actionJob = null
            stopPlayback(resetIndex = false)
            cancelLoading()
            return
        }
        if (action is FindUiAction.NavigationFailure) {
            failNavigation(action.code)
            return
        }
        if (action is FindUiAction.ToggleNavigation) {
            toggleNavigation()
            return
        }
        if (action is FindUiAction.SelectPlaybackSpeed) {
            selectPlaybackSpeed(action.speed)
            return
        }
        if (action is FindUiAction.TogglePlayback) {
            togglePlayback()
            return
        }
        if (action is FindUiAction.DismissFailure) {
            dismissFailure()
            return
        }
        // Repeated trajectory refreshes are ignored while anything is loading, rather than
        // restarting the request.
        if (action is FindUiAction.RefreshTrajectory && uiState.value.isLoading) {
            return
        }

        if (
            action is FindUiAction.Enter ||
            action == FindUiAction.RefreshLocation ||
            action == FindUiAction.RefreshTrajectory ||
            action is FindUiAction.SelectRange
        ) {
            // A new loading action invalidates failures of the previous one, hides its spinner and
            // cancels its job before launching its own.
            failureEpoch += 1
            cancelLoading()
            actionJob?.cancel()
            actionJob = null
        }
        // The spinner is shown before the coroutine waits on the mutex, which the refresh loop may
        // be holding.
        if (action is FindUiAction.RefreshTrajectory) {
            mutableUiState.update { current ->
                current.copy(isLoading = true, failureCode = null)
            }
        }
        actionJob = viewModelScope.launch {
            actionMutex.withLock {
                when (action) {
                    is FindUiAction.Enter -> {
                        // Location is requested only when the trajectory load neither failed nor
                        // was overtaken by a dismiss or newer action that bumped the epoch.
                        val epoch = failureEpoch
                        loadTrajectory(action.days, resetPlayback = true)
                        // Stops here if actionJob was cancelled while the trajectory was loading.
                        ensureActive()
                        if (epoch == failureEpoch && uiState.value.failureCode == null) {
                            requestLocation()
                        }
                    }

                    FindUiAction.RefreshLocation -> requestLocation()
                    FindUiAction.RefreshTrajectory -> loadTrajectory(
                        days = uiState.value.selectedDays,
                        resetPlayback = true
                    )
                    is FindUiAction.SelectRange -> loadTrajectory(
                        days = action.days,
                        resetPlayback = true
                    )
                    is FindUiAction.SelectPlaybackSpeed -> selectPlaybackSpeed(action.speed)
                    FindUiAction.TogglePlayback -> togglePlayback()
                    FindUiAction.DismissFailure -> dismissFailure()
                    // The current ring flag is read inside the lock, so the toggle is based on
                    // state after any earlier action has finished.
                    FindUiAction.ToggleRing -> setRing(!uiState.value.isRingEnabled)
                    FindUiAction.Exit -> Unit
                    FindUiAction.ToggleNavigation -> Unit
                    is FindUiAction.NavigationFailure -> Unit
                }
            }
        }
    }

    /**
     * Navigation resumes before the active-refresh check, so it comes back even when the loop is
     * still running. In that case selectedDays is left unchanged.
     */
    private fun startPageRefresh(days: Int) {
        isPageVisible = true
        if (shouldResumeNavigation) {
            shouldResumeNavigation = false
            toggleNavigation()
        }
        if (refreshJob?.isActive == true) return
        mutableUiState.update { it.copy(selectedDays = days) }
        refreshJob = viewModelScope.launch {
            readCachedTrajectory()
            // Waits for the cached trajectory so it is shown before the first network refresh.
            cacheReadJob?.join()
            // Refreshes location and trajectory once a minute while the page is visible.
            while (true) {
                // Both requests share one lock hold so a user action cannot run between them.
                actionMutex.withLock {
                    requestLocation()
                    // Cancellation by Exit during the location request skips the trajectory load.
                    ensureActive()
                    loadTrajectory(mutableUiState.value.selectedDays, resetPlayback = false)
                }
                delay(60_000L)
            }
        }
    }

    /**
     * Replaces any earlier cache read. The epoch, revisions and selected days are captured before
     * the query, and the result is dropped if any of them changed meanwhile. Example: a 3-day read
     * still in flight when the user picks 7 days is discarded.
     */
    internal fun readCachedTrajectory() {
        cacheReadJob?.cancel()
        cacheReadJob = viewModelScope.launch {
            if (!isPageVisible) return@launch
            val requestEpoch = failureEpoch
            val targetRevision = mutableUiState.value.sync.targetRevision
            val historyRevision = mutableUiState.value.sync.historyRevision
            val requestedDays = mutableUiState.value.selectedDays
            val result = queryTrajectoryUseCase(
                days = requestedDays,
                traceId = "find-cache-${UUID.randomUUID()}"
            )
            if (
                !isPageVisible ||
                requestEpoch != failureEpoch ||
                targetRevision != mutableUiState.value.sync.targetRevision ||
                historyRevision != mutableUiState.value.sync.historyRevision ||
                requestedDays != mutableUiState.value.selectedDays
            ) return@launch
            when (result) {
                is OperationResult.Success -> mutableUiState.update { current ->
                    current.copy(
                        trajectory = result.value,
                        playbackIndex = current.playbackIndex.coerceAtMost(
                            (result.value.lastIndex).coerceAtLeast(0)
                        )
                    )
                }

                is OperationResult.Failure -> {
                    // Cached-read failures are only logged and never reach failureCode or the
                    // effect flow.
                    Log.w(TAG, "event=find_cached_trajectory_failed reason=${result.failure.code}")
                }
            }
        }
    }

    /**
     * Cancels a pending delayed hide, records the start time and returns the generation the caller
     * must pass to finishLoading.
     */
    private fun beginLoading(): Long {
        loadingFinishJob?.cancel()
        loadingFinishJob = null
        loadingGeneration += 1
        loadingStartedElapsedMillis = SystemClock.elapsedRealtime()
        mutableUiState.update { current ->
            current.copy(isLoading = true, failureCode = null)
        }
        return loadingGeneration
    }

    // Keeps the loading indicator visible for at least MIN_LOADING_MILLIS.
    private fun finishLoading(generation: Long) {
        if (generation != loadingGeneration) return
        // Example: started 300 ms ago leaves a 500 ms delay; started 1 s ago gives 0, so the
        // spinner hides at once.
        val remaining = (
            MIN_LOADING_MILLIS -
                (SystemClock.elapsedRealtime() - loadingStartedElapsedMillis)
            ).coerceAtLeast(0L)
        // Only one delayed hide is pending at a time.
        loadingFinishJob?.cancel()
        if (remaining == 0L) {
            mutableUiState.update { current -> current.copy(isLoading = false) }
            loadingFinishJob = null
            return
        }
        loadingFinishJob = viewModelScope.launch {
            LoadingFinishAction(remaining, generation, this@FindViewModel).run()
        }
    }

    /**
     * The generation bump makes finishLoading from every in-flight request a no-op, so they cannot
     * hide a later spinner early.
     */
    internal fun cancelLoading() {
        loadingGeneration += 1
        loadingFinishJob?.cancel()
        loadingFinishJob = null
        mutableUiState.update { current -> current.copy(isLoading = false) }
    }

    /**
     * Success changes nothing here; state.location is only written from the snapshot flow
     * collected in init.
     */
    private suspend fun requestLocation() {
        val epoch = failureEpoch
        val generation = beginLoading()
        try {
            when (
                val result = requestDeviceLocationUseCase(
                    traceId = "find-location-${UUID.randomUUID()}"
                )
            ) {
                is OperationResult.Success -> Unit
                is OperationResult.Failure -> applyFailure(result.failure.code, epoch)
            }
        } finally {
            // Runs on failure and cancellation too, so the spinner never stays on for this
            // generation.
            finishLoading(generation)
        }
    }

    /**
     * The epoch and history revision are captured before the query. If the revision moved while it
     * ran, the cache is read instead of showing a possibly outdated result.
     */
    private suspend fun loadTrajectory(days: Int, resetPlayback: Boolean) {
        val epoch = failureEpoch
        if (resetPlayback) stopPlayback(resetIndex = true)
        val generation = beginLoading()
        mutableUiState.update { it.copy(selectedDays = days) }
        try {
            val requestedHistoryRevision = mutableUiState.value.sync.historyRevision
            when (
                val result = queryTrajectoryUseCase(
                    days = days,
                    traceId = "find-trajectory-${UUID.randomUUID()}"
                )
            ) {
                is OperationResult.Success -> {
                    // Returning inside try still runs the finally block, so loading ends.
                    if (epoch != failureEpoch) return
                    if (requestedHistoryRevision == mutableUiState.value.sync.historyRevision) {
                        mutableUiState.update { current ->
                            current.copy(
                                trajectory = result.value,
                                playbackIndex = if (resetPlayback) 0 else {
                                    current.playbackIndex.coerceAtMost(
                                        (result.value.lastIndex).coerceAtLeast(0)
                                    )
                                }
                            )
                        }
                    } else {
                        readCachedTrajectory()
                    }
                }

                is OperationResult.Failure -> applyFailure(result.failure.code, epoch)
            }
        } finally {
            finishLoading(generation)
        }
    }

    private fun selectPlaybackSpeed(speed: Float) {
        // Speeds outside PLAYBACK_SPEEDS are silently ignored.
        if (speed !in PLAYBACK_SPEEDS) return
        mutableUiState.update { current -> current.copy(playbackSpeed = speed) }
    }

    /**
     * Playback and navigation exclusive: starting or stopping playback first ends any navigation.
     * Fewer than two points cannot play.
     */
    private fun togglePlayback() {
        if (uiState.value.navigation.isActive) stopNavigation(shouldResume = false)
        val current = uiState.value
        if (current.trajectory.size < MIN_PLAYBACK_POINT_COUNT) return
        if (current.isPlaying) {
            stopPlayback(resetIndex = false)
            return
        }
        // Example: with 10 points, index 9 restarts at 0 while index 4 resumes at 4.
        val start = if (current.playbackIndex >= current.trajectory.lastIndex) {
            0
        } else {
            current.playbackIndex
        }
        mutableUiState.update { it.copy(playbackIndex = start, isPlaying = true) }
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            while (
                uiState.value.playbackIndex < uiState.value.trajectory.lastIndex
            ) {
                // Example: 600 ms at speed 2 gives 300 ms per step and at speed 8 gives 75 ms; the
                // 40 ms floor bounds the rate.
                val delayMillis = (
                    PLAYBACK_STEP_MILLIS / uiState.value.playbackSpeed
                    ).toLong().coerceAtLeast(MIN_PLAYBACK_DELAY_MILLIS)
                delay(delayMillis)
                val state = uiState.value
                // After the delay, playback stopped by stopPlayback or a cleared trajectory ends
                // the loop without further updates.
                if (!state.isPlaying || state.trajectory.isEmpty()) return@launch
                mutableUiState.update { playing ->
                    playing.copy(
                        playbackIndex = (playing.playbackIndex + 1)
                            .coerceAtMost(playing.trajectory.lastIndex)
                    )
                }
            }
            // Reaching the last point clears isPlaying so the button shows play again.
            mutableUiState.update { it.copy(isPlaying = false) }
        }
    }

    internal fun stopPlayback(resetIndex: Boolean) {
        playbackJob?.cancel()
        playbackJob = null
        mutableUiState.update { current ->
            current.copy(
                playbackIndex = if (resetIndex) 0 else current.playbackIndex,
                isPlaying = false
            )
        }
    }

    /**
     * The epoch bump means requests still running cannot raise the failure again; their loading
     * and the current action job are cancelled too.
     */
    private fun dismissFailure() {
        val epochBefore = failureEpoch
        failureEpoch += 1
        cancelLoading()
        actionJob?.cancel()
        actionJob = null
        mutableUiState.update { it.copy(failureCode = null) }
        Log.i(
            TAG,
            "event=find_failure_dismissed " +
                "epoch_before=$epochBefore epoch_after=$failureEpoch " +
                "failureCode=${uiState.value.failureCode}"
        )
    }

    /**
     * Active navigation is stopped. Otherwise starting needs a visible page and a device location;
     * without a location only a failure code is recorded.
     */
    private fun toggleNavigation() {
        if (uiState.value.navigation.isActive) {
            stopNavigation(shouldResume = false)
            return
        }
        if (!isPageVisible) return
        if (uiState.value.location == null) {
            mutableUiState.update { current ->
                current.copy(
                    navigation = FindNavigationState(
                        false,
                        false,
                        null,
                        null,
                        null,
                        "navigation_target_missing"
                    )
                )
            }
            return
        }

        // The generation bump invalidates coroutines from any earlier session, and the planning
        // throttle and last location are reset.
        stopPlayback(resetIndex = false)
        navigationGeneration += 1
        val generation = navigationGeneration
        lastPlanningElapsedMillis = null
        lastPhoneFix = null
        offRouteFixCount = 0
        mutableUiState.update { current ->
            current.copy(navigation = FindNavigationState(true, false, null, null, null, null))
        }
        // Fails the session if no phone location arrives within 15 s for this generation.
        locationDeadlineJob = viewModelScope.launch {
            NavigationTimeoutAction(generation, this@FindViewModel).run()
        }
        navigationLocationJob = viewModelScope.launch {
            try {
                navigationLocationSource.updates().collect(NavigationFixCollector(generation, this@FindViewModel))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == navigationGeneration) {
                    Log.w(
                        TAG,
                        "event=find_navigation_location_failed " +
                            "error_type=${error::class.java.simpleName}"
                    )
                    // Uses the code carried by PhoneNavigationException, otherwise a generic
                    // unavailable code.
                    failNavigation(
                        (error as? PhoneNavigationException)?.code
                            ?: "navigation_location_unavailable"
                    )
                }
            }
        }
    }

    /**
     * Returns unless this generation is current, the page is visible, navigation is active and a
     * phone location exists. The target revision and device id are captured to detect changes
     * during planning.
     */
    internal fun scheduleRoute(generation: Long) {
        if (
            generation != navigationGeneration ||
            !isPageVisible ||
            !uiState.value.navigation.isActive ||
            lastPhoneFix == null
        ) return
        routeJob?.cancel()
        val targetRevision = displayedTargetRevision
        val deviceId = displayedDeviceId
        routeJob = viewModelScope.launch {
            val lastPlanning = lastPlanningElapsedMillis
            if (lastPlanning != null) {
                // Example: last planning at 100000 ms and now 108000 ms waits 7000 ms; planning
                // more than 15 s ago waits 0.
                delay(
                    (lastPlanning + MIN_REPLAN_INTERVAL_MILLIS - SystemClock.elapsedRealtime())
                        .coerceAtLeast(0L)
                )
            }
            if (generation != navigationGeneration || !isPageVisible) return@launch
            val fix = lastPhoneFix ?: return@launch
            // capturedElapsedNanos is compared with elapsedRealtimeNanos, so it must use that
            // clock; a location older than 30 s ends navigation.
            if (
                SystemClock.elapsedRealtimeNanos() - fix.capturedElapsedNanos >
                MAX_PHONE_LOCATION_AGE_NANOS
            ) {
                failNavigation("navigation_location_timeout")
                return@launch
            }
            val target = uiState.value.location ?: run {
                failNavigation("navigation_target_missing")
                return@launch
            }
            val targetCoordinate = WalkingCoordinate(target.latitude, target.longitude)
            // Recorded before planning so the throttle counts from the start of this attempt.
            lastPlanningElapsedMillis = SystemClock.elapsedRealtime()
            mutableUiState.update { current ->
                current.copy(
                    navigation = current.navigation.copy(isPlanning = true, failureCode = null)
                )
            }
            try {
                val plannedRoute = walkingRoutePlanner.plan(fix.coordinate, targetCoordinate)
                ensureActive()
                val currentTarget = uiState.value.location
                // A route is published only if the session, device, target revision and target
                // coordinates are unchanged and the page is still visible.
                if (
                    generation != navigationGeneration ||
                    targetRevision != displayedTargetRevision ||
                    deviceId != displayedDeviceId ||
                    currentTarget == null ||
                    currentTarget.latitude != targetCoordinate.latitude ||
                    currentTarget.longitude != targetCoordinate.longitude ||
                    !isPageVisible
                ) return@launch
                mutableUiState.update { current ->
                    current.copy(
                        navigation = current.navigation.copy(
                            isPlanning = false,
                            route = plannedRoute,
                            failureCode = null
                        )
                    )
                }
                Log.i(
                    TAG,
                    "event=find_navigation_route_ready " +
                        "points=${plannedRoute.points.size}"
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == navigationGeneration) {
                    Log.w(
                        TAG,
                        "event=find_navigation_route_failed " +
                            "error_type=${error::class.java.simpleName}"
                    )
                    // Uses WalkingRouteException's code when present, otherwise a
                    // network-unavailable code.
                    failNavigation(
                        (error as? WalkingRouteException)?.code
                            ?: "route_network_unavailable"
                    )
                }
            }
        }
    }

    /**
     * The order matters: stopNavigation replaces the whole navigation state, which would erase a
     * code set before it.
     */
    internal fun failNavigation(code: String) {
        stopNavigation(shouldResume = false)
        mutableUiState.update { current ->
            current.copy(navigation = current.navigation.copy(failureCode = code))
        }
    }

    /**
     * Example: Exit while active sets resume to true, and a second Exit keeps it true; a revoke or
     * a failure sets it to false.
     */
    internal fun stopNavigation(shouldResume: Boolean) {
        val wasActive = uiState.value.navigation.isActive
        navigationGeneration += 1
        navigationLocationJob?.cancel()
        navigationLocationJob = null
        locationDeadlineJob?.cancel()
        locationDeadlineJob = null
        routeJob?.cancel()
        routeJob = null
        lastPhoneFix = null
        offRouteFixCount = 0
        shouldResumeNavigation = shouldResume && (shouldResumeNavigation || wasActive)
        mutableUiState.update { current ->
            current.copy(navigation = FindNavigationState(false, false, null, null, null, null))
        }
    }

    // Distance in meters from point to the nearest route segment, using a local flat projection around point.
    internal suspend fun distanceToWalkingRoute(
        point: WalkingCoordinate,
        route: List<WalkingCoordinate>
    ): Double = if (route.isEmpty()) {
        // An empty route is treated as infinitely far.
        Double.POSITIVE_INFINITY
    } else if (route.size == 1) {
        // Single point: flat-earth distance, scaling the longitude difference by the cosine of the
        // point's latitude.
        val latitude = Math.toRadians(route[0].latitude - point.latitude) * EARTH_RADIUS_METERS
        val longitude = Math.toRadians(route[0].longitude - point.longitude) *
            cos(Math.toRadians(point.latitude)) * EARTH_RADIUS_METERS
        sqrt(latitude * latitude + longitude * longitude)
    } else {
        // The scale is floored at 1e-6 so it never reaches zero near the poles.
        val longitudeScale = cos(Math.toRadians(point.latitude)).coerceAtLeast(1e-6)
        var distanceSquared = Double.POSITIVE_INFINITY
        for (index in 1 until route.size) {
            // Checks for cancellation every 128 segments so long routes do not block cancelling.
            if (index % 128 == 0) coroutineContext.ensureActive()
            // Coordinates are taken relative to point, which becomes the origin of the local
            // plane.
            val startX = Math.toRadians(route[index - 1].longitude - point.longitude) *
                longitudeScale * EARTH_RADIUS_METERS
            val startY = Math.toRadians(route[index - 1].latitude - point.latitude) *
                EARTH_RADIUS_METERS
            val endX = Math.toRadians(route[index].longitude - point.longitude) *
                longitudeScale * EARTH_RADIUS_METERS
            val endY = Math.toRadians(route[index].latitude - point.latitude) *
                EARTH_RADIUS_METERS
            val dx = endX - startX
            val dy = endY - startY
            val lengthSquared = dx * dx + dy * dy
            // Projects the origin onto the segment, clamped to its ends. Example: from (-10, 5) to
            // (10, 5), factor = 200 / 400 = 0.5, nearest (0, 5), distance 5 m. A zero-length
            // segment uses its start.
            val factor = if (lengthSquared == 0.0) 0.0 else {
                ((-(startX * dx + startY * dy)) / lengthSquared).coerceIn(0.0, 1.0)
            }
            val nearestX = startX + factor * dx
            val nearestY = startY + factor * dy
            distanceSquared = minOf(
                distanceSquared,
                nearestX * nearestX + nearestY * nearestY
            )
        }
        // Only squared distances are compared in the loop; the root is taken once at the end.
        sqrt(distanceSquared)
    }

    private suspend fun setRing(isEnabled: Boolean) {
        // Captured before the call so a dismiss or new action meanwhile suppresses this failure.
        val epoch = failureEpoch
        when (
            val result = setFindRingUseCase(
                isEnabled = isEnabled,
                traceId = "find-ring-${UUID.randomUUID()}"
            )
        ) {
            is OperationResult.Success -> Unit
            is OperationResult.Failure -> applyFailure(result.failure.code, epoch)
        }
    }

    /**
     * Drops failures from requests that an epoch bump has overtaken. Otherwise the code is written
     * to state, then emitted as an effect; emit may suspend while the effect buffer is full.
     */
    private suspend fun applyFailure(code: String, epochAtStart: Int) {
        if (epochAtStart != failureEpoch) return
        mutableUiState.update { current -> current.copy(failureCode = code) }
        if (epochAtStart != failureEpoch) {
            mutableUiState.update { current -> current.copy(failureCode = null) }
            return
        }
        mutableUiEffect.emit(FindUiEffect.ShowFailure(code))
    }

    /**
     * Stops navigation without resume and cancels every job the class launched before the scope is
     * cleared.
     */
    override fun onCleared() {
        cancelLoading()
        stopNavigation(shouldResume = false)
        actionJob?.cancel()
        playbackJob?.cancel()
        refreshJob?.cancel()
        cacheReadJob?.cancel()
        super.onCleared()
    }

    private companion object {
        const val TAG = "AirPushFind"
        /**
         * Shortest time the loading indicator stays visible.
         */
        const val MIN_LOADING_MILLIS = 800L
        const val PLAYBACK_STEP_MILLIS = 600L
        const val MIN_PLAYBACK_DELAY_MILLIS = 40L
        const val MIN_PLAYBACK_POINT_COUNT = 2
        const val FIRST_LOCATION_TIMEOUT_MILLIS = 15_000L
        const val MIN_REPLAN_INTERVAL_MILLIS = 15_000L
        /**
         * 30 seconds in nanoseconds, matching elapsedRealtimeNanos.
         */
        const val MAX_PHONE_LOCATION_AGE_NANOS = 30_000_000_000L
        const val EARTH_RADIUS_METERS = 6_371_000.0
        /**
         * The only speeds selectPlaybackSpeed accepts.
         */
        val PLAYBACK_SPEEDS = setOf(0.5f, 1f, 2f, 4f, 8f)
    }
}
