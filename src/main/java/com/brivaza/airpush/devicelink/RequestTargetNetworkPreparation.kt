/*
 * Prepares a connection request by offering every network the system knows to maybeBind, then,
 * unless only reuse is allowed, waiting up to the remaining deadline for an existing route check
 * to succeed. If no route is reused, the existing stage is retired and, when that calls for a
 * scan, scanning is posted to the main handler. Errors other than cancellation fail the request.
 */
package com.brivaza.airpush.devicelink

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CarHotspotClient.runTargetNetworkPreparation(
    connectivityManager: ConnectivityManager,
    request: CarHotspotClient.ConnectionRequest,
    requestGeneration: Int,
    sourceStage: CarHotspotClient.NetworkStage,
    wifiManager: WifiManager
) {
    try {
        for (candidate in connectivityManager.allNetworks) {
            maybeBind(candidate, request.gateway, requestGeneration, true, sourceStage)
        }
        // Reuse-only requests stop after the bind attempts and never wait, retire or scan.
        if (request.shouldReuseOnly) return
        val reusedRoute = synchronized(stateLock) { existingRouteResult } ?: return
        // Remaining wait: a deadline of 5000 with the clock at 4200 leaves 800 ms, while a passed
        // deadline gives zero or less and skips the wait.
        val existingTimeoutMs = synchronized(stateLock) { existingRouteDeadlineMillis } -
            SystemClock.elapsedRealtime()
        val canReuse = synchronized(stateLock) { hasEstablishedRoute || routeChecks.isNotEmpty() }
        val routeReused = canReuse &&
            existingTimeoutMs > 0 &&
            withTimeoutOrNull(existingTimeoutMs) {
                reusedRoute.await()
            } == true
        if (!routeReused) {
            val needsScan = retireExistingStage(connectivityManager, requestGeneration)
            if (needsScan) mainHandler.post {
                // The stage may change before the posted block runs, and a stale generation must
                // not start a scan.
                if (!isStageCurrent(requestGeneration, CarHotspotClient.NetworkStage.SCANNING)) {
                    return@post
                }
                scanThenRequestNetwork(request, wifiManager, requestGeneration)
            }
        }
    } catch (throwable: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failed request.
        throw throwable
    } catch (throwable: Exception) {
        Log.w("AirPushHotspot", "event=wifi_existing_network_failed error=${throwable.javaClass.simpleName}")
        failRequest(requestGeneration, "existing_network_failed")
    }
}
