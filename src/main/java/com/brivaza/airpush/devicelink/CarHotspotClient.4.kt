package com.brivaza.airpush.devicelink

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Finds, verifies and publishes a Wi-Fi route for the active connection request. Maps and
 * non-volatile fields are guarded by stateLock, and volatile fields are written under it too.
 */
internal class CarHotspotClient(
    private val context: Context,
    private val onStatus: (String) -> Unit,
    private val onUnavailable: (ownerGeneration: Long) -> Unit,
) {
    @Volatile private var baseUrl: String? = null
    @Volatile private var localIp: String? = null
    @Volatile private var network: Network? = null
    private val stateLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val routeCheckScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val routeChecks = HashMap<Network, Job>()
    private val pendingRouteAddresses = HashMap<Network, String>()
    private val networkObservations = HashMap<Network, NetworkObservation>()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var scanReceiver: BroadcastReceiver? = null
    private var scanTimeout: Runnable? = null
    private var connectionTimeout: Runnable? = null
    private var networkStage: NetworkStage? = null
    private var generation = 0
    private var connectionDeadlineMillis = 0L
    private var existingRouteDeadlineMillis = 0L
    private var existingRouteResult: CompletableDeferred<Boolean>? = null
    private var activeRequest: ConnectionRequest? = null
    private var isRequestOwnerValid: (() -> Boolean)? = null
    private var readyPublication: Any? = null
    private var hasEstablishedRoute = false
    private var isRouteRevalidating = false

    private fun maybeBind(
        n: Network,
        fixedGateway: String?,
        requestGeneration: Int,
        requireSsidMatch: Boolean,
        sourceStage: NetworkStage,
    ) {
        if (!isStageCurrent(requestGeneration, sourceStage)) return
        val request = synchronized(stateLock) { activeRequest } ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val observed = networkObservation(n, cm)
        val candidate = routeCandidate(observed, request, requireSsidMatch)
        var isEstablishedRevalidation = false
        var hasExistingCheck = false
        synchronized(stateLock) {
                // Once a route is established, callbacks for any other network are ignored.
                if (
                    generation != requestGeneration ||
                    activeRequest !== request ||
                    networkStage !== sourceStage ||
                    hasEstablishedRoute && network != n
                ) {
                    return
                }
                isEstablishedRevalidation = hasEstablishedRoute && network == n
                if (!isEstablishedRevalidation && candidate == null) return
                // An established route whose endpoint and address are unchanged, with no
                // revalidation in progress, needs no new check.
                if (
                    isEstablishedRevalidation &&
                    candidate != null &&
                    !isRouteRevalidating &&
                    baseUrl == candidate.endpoint &&
                    localIp == candidate.address
                ) {
                    return
                }
                // This records the latest address identity for n, even when no candidate was found
                // during revalidation. The completion handler uses it to decide whether a fresh
                // pass is needed.
                pendingRouteAddresses[n] = candidate?.let { "${it.address}|${it.gateway}" }.orEmpty()
                hasExistingCheck = routeChecks.containsKey(n)
                if (isEstablishedRevalidation) {
                    readyPublication = null
                    isRouteRevalidating = true
                }
            }
        // A check for n is already running and will see the updated pending entry, so no second
        // job is started. A revalidation still reports VERIFYING because readyPublication was just
        // cleared.
        if (hasExistingCheck) {
            if (isEstablishedRevalidation) {
                publishPhase(requestGeneration, HighSpeedConnectionState.VERIFYING, sourceStage)
            }
            return
        }
        // Revalidation gets its own 10 s window from now, while a first connection shares the
        // request's overall connection deadline.
        val verificationDeadline =
            if (isEstablishedRevalidation) {
                    SystemClock.elapsedRealtime() + ROUTE_REVALIDATION_TIMEOUT_MS
                } else {
                    synchronized(stateLock) { connectionDeadlineMillis }
                }

        // The job starts lazily so it cannot run until it is registered in routeChecks and has a
        // completion handler. The entry is re-checked under the lock below because the lock was
        // released while the job was being built.
        val routeCheck =
            routeCheckScope.launch(start = CoroutineStart.LAZY) {
                if (
                    !isRouteValidationCurrent(
                        n,
                        request,
                        requestGeneration,
                        sourceStage,
                        isEstablishedRevalidation
                    )
                ) {
                    return@launch
                }
                // Without a fingerprint, a first connection skips the VERIFYING phase and the
                // health check and is accepted as soon as a candidate is observed.
                if (isEstablishedRevalidation || request.fingerprint != null) {
                    publishPhase(requestGeneration, HighSpeedConnectionState.VERIFYING, sourceStage)
                }
                var isReady = false
                var attempt = 0
                while (
                    attempt < ROUTE_VALIDATION_MAX_ATTEMPTS &&
                        SystemClock.elapsedRealtime() < verificationDeadline &&
                        isRouteValidationCurrent(
                            n,
                            request,
                            requestGeneration,
                            sourceStage,
                            isEstablishedRevalidation
                        )
                ) {
                    val observedCandidate =
                        routeCandidate(networkObservation(n, cm), request, requireSsidMatch)
                    if (observedCandidate == null) {
                        // Waiting for a usable address does not count as an attempt. The wait is
                        // at least 1 ms and is bounded by the deadline, which the loop condition
                        // re-checks.
                        val wait =
                            minOf(
                                ROUTE_VALIDATION_RETRY_DELAY_MS,
                                (verificationDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                            )
                        delay(wait)
                        continue
                    }
                    val addressIdentity = observedCandidate.address + "|" + observedCandidate.gateway
                    synchronized(stateLock) { pendingRouteAddresses[n] = addressIdentity }
                    // Only real verification passes count, so at most
                    // ROUTE_VALIDATION_MAX_ATTEMPTS health checks run per job.
                    attempt++
                    val verified =
                        if (request.fingerprint != null || isEstablishedRevalidation) {
                            verifyRouteHealth(
                                candidate = n,
                                request = request,
                                requestGeneration = requestGeneration,
                                sourceStage = sourceStage,
                                verificationDeadlineMillis = verificationDeadline,
                                isEstablishedRevalidation = isEstablishedRevalidation,
                                castBase = request.castBase ?: observedCandidate.endpoint,
                                fingerprint = request.fingerprint,
                                controlToken = request.controlToken
                            )
                        } else {
                            true
                        }
                    if (verified) {
                        val publication = Any()
                        // Publish only if the route still matches what was just verified.
                        val published =
                            synchronized(stateLock) {
                                val latest = networkObservations[n]?.let {
                                    routeCandidate(it, request, requireSsidMatch)
                                }
                                // This is checked again under the lock because the observation,
                                // request or deadlines may have changed during verification.
                                // Publishing happens only if the address, gateway and endpoint
                                // still match what was verified.
                                if (
                                    !isRouteValidationCurrent(
                                        n,
                                        request,
                                        requestGeneration,
                                        sourceStage,
                                        isEstablishedRevalidation
                                    ) ||
                                        SystemClock.elapsedRealtime() >= verificationDeadline ||
                                    !isEstablishedRevalidation &&
                                    SystemClock.elapsedRealtime() >= connectionDeadlineMillis ||
                                    latest?.address != observedCandidate.address ||
                                    latest?.gateway != observedCandidate.gateway ||
                                    latest?.endpoint != observedCandidate.endpoint ||
                                    pendingRouteAddresses[n] != addressIdentity
                                ) {
                                    false
                                } else {
                                    network = n
                                    hasEstablishedRoute = true
                                    isRouteRevalidating = false
                                    readyPublication = publication
                                    // This completes any waiter on the existing route with
                                    // success.
                                    existingRouteResult?.complete(true)
                                    baseUrl = latest?.endpoint
                                    localIp = latest?.address
                                    // A published route ends the pending connection and scan
                                    // timeouts.
                                    connectionTimeout?.let(mainHandler::removeCallbacks)
                                    connectionTimeout = null
                                    scanTimeout?.let(mainHandler::removeCallbacks)
                                    scanTimeout = null
                                    true
                                }
                            }
                        if (published) {
                            isReady = true
                            Log.i(
                                "AirPushHotspot",
                                "event=wifi_route_ready network=$n generation=$requestGeneration tls=${request.fingerprint != null} revalidated=$isEstablishedRevalidation"
                            )
                            publishReady(requestGeneration, sourceStage, publication)
                            // Ready status is reported only if publishReady was not superseded by
                            // a newer publication or revalidation.
                            if (synchronized(stateLock) { readyPublication === publication && !isRouteRevalidating }) {
                                onStatus(context.getString(R.string.privacy_wifi_high_speed_ready))
                            }
                            break
                        }
                    }
                    // There is no delay after the last attempt. With 3 attempts there are at most
                    // two 500 ms gaps, so at least 1 s of waiting if nothing succeeds earlier.
                    if (attempt < ROUTE_VALIDATION_MAX_ATTEMPTS) {
                        val remaining = verificationDeadline - SystemClock.elapsedRealtime()
                        if (remaining <= 0L) break
                        delay(minOf(ROUTE_VALIDATION_RETRY_DELAY_MS, remaining))
                    }
                }
                // Only a failed revalidation tears the route down here; a failed first connection
                // just ends the job. onUnavailable runs after stateLock is released.
                if (!isReady && isEstablishedRevalidation) {
                    val failedOwner =
                        synchronized(stateLock) {
                            if (
                                !isRouteValidationCurrent(
                                    n,
                                    request,
                                    requestGeneration,
                                    sourceStage,
                                    true
                                )
                            ) {
                                return@launch
                            }
                            Log.w(
                                "AirPushHotspot",
                                "event=wifi_route_revalidation_failed generation=$requestGeneration"
                            )
                            close()
                            request.ownerGeneration
                        }
                    onUnavailable(failedOwner)
                }
            }
        // If this generation, stage or request went stale, or another check for n was registered
        // meanwhile, the lazy job is cancelled before its body ever runs.
        synchronized(stateLock) {
            if (
                generation != requestGeneration ||
                networkStage !== sourceStage ||
                activeRequest !== request ||
                hasEstablishedRoute && network != n ||
                routeChecks.containsKey(n)
            ) {
                routeCheck.cancel()
                return
            }
            routeChecks[n] = routeCheck
            if (isEstablishedRevalidation) {
                isRouteRevalidating = true
            }
        }
        routeCheck.invokeOnCompletion {
            var shouldRecheck = false
            val phase =
                synchronized(stateLock) {
                    // Only the job that still owns the entry clears it, so a replacement check is
                    // left intact. The handler also runs on cancellation.
                    if (routeChecks[n] === routeCheck) {
                        routeChecks.remove(n)
                        val pendingAddress = pendingRouteAddresses.remove(n)
                        // Recheck when the address seen last differs from the published route.
                        shouldRecheck =
                            generation == requestGeneration &&
                                activeRequest === request &&
                                network == n &&
                                hasEstablishedRoute &&
                                pendingAddress != null &&
                                if (isRouteRevalidating) {
                                    true
                                } else {
                                    // The identity is stored as "address|gateway" but compared
                                    // with the published local IP and base URL host. A change of
                                    // either field since publishing triggers another bind pass.
                                    pendingAddress != "$localIp|${baseUrl?.let(Uri::parse)?.host}"
                                }
                    }
                    // A fallback phase is reported only while no route is established and no other
                    // check is pending. It reflects whichever search step is still active.
                    if (
                        generation != requestGeneration ||
                        networkStage !== sourceStage ||
                        hasEstablishedRoute ||
                        routeChecks.isNotEmpty()
                    ) {
                        null
                    } else {
                        when {
                            callback != null -> HighSpeedConnectionState.CONNECTING
                            scanReceiver != null -> HighSpeedConnectionState.SEARCHING
                            else -> HighSpeedConnectionState.PREPARING
                        }
                    }
                }
            phase?.let { publishPhase(requestGeneration, it, sourceStage) }
            // The recheck runs after the lock is released and goes through the same staleness
            // checks in maybeBind.
            if (shouldRecheck) {
                maybeBind(n, fixedGateway, requestGeneration, requireSsidMatch, sourceStage)
            }
        }
        routeCheck.start()
    }

    /**
     * Revalidation only requires the same established network. A first connection also needs a
     * valid owner, an unexpired connection deadline and, for EXISTING, an unexpired existing-route
     * deadline.
     */
    private fun isRouteValidationCurrent(
        candidate: Network,
        request: ConnectionRequest,
        requestGeneration: Int,
        sourceStage: NetworkStage,
        isEstablishedRevalidation: Boolean,
    ): Boolean =
        synchronized(stateLock) {
            generation == requestGeneration &&
                networkStage === sourceStage &&
                activeRequest === request &&
                if (isEstablishedRevalidation) {
                    hasEstablishedRoute && network == candidate
                } else {
                    isRequestOwnerValid?.invoke() == true &&
                        SystemClock.elapsedRealtime() < connectionDeadlineMillis &&
                        (sourceStage != NetworkStage.EXISTING ||
                            SystemClock.elapsedRealtime() < existingRouteDeadlineMillis)
                }
        }

    private enum class NetworkStage {
        EXISTING,
        REUSE_ONLY,
        SCANNING,
        SPECIFIER,
    }

    private companion object {
        const val ROUTE_REVALIDATION_TIMEOUT_MS = 10_000L
        const val ROUTE_VALIDATION_RETRY_DELAY_MS = 500L
        const val ROUTE_VALIDATION_MAX_ATTEMPTS = 3
    }
}
