package com.brivaza.airpush.devicelink

import android.os.SystemClock

/**
 * Wraps pingIsActive as a no-argument Boolean function that holds all of its arguments.
 */
internal class PingRouteBody(
    private val owned: CarHotspotClient.HealthRequest,
    private val isCancelled: () -> Boolean,
    private val probeDeadline: Long,
    private val client: CarHotspotClient,
    private val route: CarHotspotClient.ReadyRoute
) : () -> Boolean {

    public override fun invoke(): Boolean {
        return pingIsActive(owned, isCancelled, probeDeadline, client, route)
    }
}

/**
 * True while the probe is open, not cancelled, inside its deadline and the ready route is still
 * the one it was started on.
 */
private fun pingIsActive(
    owned: CarHotspotClient.HealthRequest,
    isCancelled: () -> Boolean,
    probeDeadline: Long,
    client: CarHotspotClient,
    route: CarHotspotClient.ReadyRoute
): Boolean = !owned.isClosed.get() && !isCancelled() &&
    SystemClock.elapsedRealtime() < probeDeadline && client.readyRoute() == route
