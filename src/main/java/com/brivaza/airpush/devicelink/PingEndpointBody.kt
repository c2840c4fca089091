package com.brivaza.airpush.devicelink

import android.os.SystemClock

/**
 * Wraps pingIsActiveEndpoint as a no-argument Boolean function that holds all of its arguments.
 */
internal class PingEndpointBody(
    private val owned: CarHotspotClient.HealthRequest,
    private val isCancelled: () -> Boolean,
    private val client: CarHotspotClient,
    private val endpoint: CarHotspotClient.TransferEndpoint,
    private val probeDeadline: Long
) : () -> Boolean {

    public override fun invoke(): Boolean {
        return pingIsActiveEndpoint(owned, isCancelled, client, endpoint, probeDeadline)
    }
}

/**
 * True while the probe is open, not cancelled, its transfer endpoint is current and the deadline
 * has not passed.
 */
private fun pingIsActiveEndpoint(
    owned: CarHotspotClient.HealthRequest,
    isCancelled: () -> Boolean,
    client: CarHotspotClient,
    endpoint: CarHotspotClient.TransferEndpoint,
    probeDeadline: Long
): Boolean = !owned.isClosed.get() && !isCancelled() &&
    client.isTransferCurrent(endpoint) && SystemClock.elapsedRealtime() < probeDeadline
