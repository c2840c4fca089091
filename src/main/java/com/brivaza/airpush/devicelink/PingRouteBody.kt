package com.brivaza.airpush.devicelink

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
