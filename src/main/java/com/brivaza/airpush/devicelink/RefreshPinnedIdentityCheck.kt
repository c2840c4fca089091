/*
 * Re-verifies an established route's health before a deadline and, on success, commits a refreshed
 * active request that carries new owner generation, castBase, fingerprint and controlToken values.
 * Each attempt first checks the deadline and that route validation is still current, then runs the
 * health check, then takes a fresh network observation and re-checks everything under stateLock
 * before writing activeRequest. Attempts are spaced by at most 500 ms, and false means nothing was
 * committed.
 */
package com.brivaza.airpush.devicelink

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun CarHotspotClient.refreshPinnedIdentityCheck(
    connectivityManager: ConnectivityManager,
    network: Network,
    route: CarHotspotClient.ReadyRoute,
    request: CarHotspotClient.ConnectionRequest,
    ownerGeneration: Long,
    deadline: Long,
    sourceStage: CarHotspotClient.NetworkStage,
    castBase: String?,
    fingerprint: String?,
    controlToken: String?,
): Boolean {
    // There are three attempts at most, and after the third the loop ends without a final wait.
    for (attempt in 1..3) {
        if (SystemClock.elapsedRealtime() >= deadline) {
            return false
        }

        if (!isRouteValidationCurrent(
                candidate = network,
                request = request,
                requestGeneration = route.generation,
                sourceStage = sourceStage,
                isEstablishedRevalidation = true
            )
        ) {
            return false
        }

        // If castBase is null and no private base can be derived from the route's gateway, the
        // whole refresh returns false at once without retrying.
        if (
            verifyRouteHealth(
                candidate = network,
                request = request,
                requestGeneration = route.generation,
                sourceStage = sourceStage,
                verificationDeadlineMillis = deadline,
                isEstablishedRevalidation = true,
                castBase = castBase ?: privateBaseForGateway(route.gateway) ?: return false,
                fingerprint = fingerprint,
                controlToken = controlToken
            )
        ) {
            val observation = networkObservation(network, connectivityManager)
            // The SSID match is required only outside a specifier session, as requireSsidMatch is
            // the negation of specifierSession.
            val candidate = routeCandidate(
                snapshot = observation,
                request = request,
                requireSsidMatch = !specifierSession
            )
            // Commit only if the route still matches the observation it was checked against.
            val refreshed = synchronized(stateLock) {
                if (!isRouteValidationCurrent(
                        candidate = network,
                        request = request,
                        requestGeneration = route.generation,
                        sourceStage = sourceStage,
                        isEstablishedRevalidation = true
                    )
                ) {
                    return@synchronized false
                }
                if (candidate == null) {
                    return@synchronized false
                }

                // The stored observation must still have the revision just read, so any network
                // update after the health check voids this attempt.
                val currentObservation = networkObservations[network]
                if (currentObservation == null || currentObservation.revision != observation.revision) {
                    return@synchronized false
                }
                // The local address and gateway must be the same as on the route being refreshed.
                if (candidate.address != route.localAddress || candidate.gateway != route.gateway) {
                    return@synchronized false
                }
                if (isRouteRevalidating || SystemClock.elapsedRealtime() >= deadline) {
                    return@synchronized false
                }
                // Only the owner generation and the three identity values are replaced, and the
                // other fields come from the passed request.
                activeRequest = request.copy(
                    ownerGeneration = ownerGeneration,
                    castBase = castBase,
                    fingerprint = fingerprint,
                    controlToken = controlToken
                )
                true
            }
            // A failed commit falls through to the retry wait, just like a failed health check.
            if (refreshed) {
                return true
            }
        }

        if (attempt == 3) {
            break
        }
        val remainingMs = deadline - SystemClock.elapsedRealtime()
        if (remainingMs <= 0L) {
            break
        }
        // For example, with 320 ms left the wait is 320 ms, and with 2 s left it is 500 ms.
        delay(minOf(500L, remainingMs))
    }
    return false
}
