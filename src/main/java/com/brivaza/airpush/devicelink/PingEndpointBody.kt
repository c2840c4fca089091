package com.brivaza.airpush.devicelink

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
