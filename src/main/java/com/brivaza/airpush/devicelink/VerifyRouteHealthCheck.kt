/*
 * Packages the arguments of a route health check into a predicate the client can poll. Each call
 * re-evaluates the health request, route validation and deadline.
 */
package com.brivaza.airpush.devicelink

import android.net.Network
import android.os.SystemClock

/**
 * deadline is compared with SystemClock.elapsedRealtime, so it must be a value on that clock.
 */
private class VerifyRouteHealthCheck(
    private val candidate: Network,
    private val request: CarHotspotClient.ConnectionRequest,
    private val requestGeneration: Int,
    private val sourceStage: CarHotspotClient.NetworkStage,
    private val isEstablishedRevalidation: Boolean,
    private val health: CarHotspotClient.HealthRequest,
    private val deadline: Long,
    private val client: CarHotspotClient
) : () -> Boolean {
    /**
     * Nothing is cached: each call reads current state, so the result can turn false between calls
     * as the health request closes, validation goes stale or time runs out. The checks
     * short-circuit left to right.
     */
    override fun invoke(): Boolean = client.verifyRouteHealthIsActive(
        health,
        candidate,
        request,
        requestGeneration,
        sourceStage,
        isEstablishedRevalidation,
        deadline
    )
}

/**
 * True while the health request is open, the route validation is still current and the deadline
 * has not passed.
 */
private fun CarHotspotClient.verifyRouteHealthIsActive(
    health: CarHotspotClient.HealthRequest,
    candidate: Network,
    request: CarHotspotClient.ConnectionRequest,
    requestGeneration: Int,
    sourceStage: CarHotspotClient.NetworkStage,
    isEstablishedRevalidation: Boolean,
    deadline: Long
): Boolean = !health.isClosed.get() &&
    isRouteValidationCurrent(candidate, request, requestGeneration, sourceStage, isEstablishedRevalidation) &&
    SystemClock.elapsedRealtime() < deadline
