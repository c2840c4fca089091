/*
 * Holds a walking path's points, its total meters, and the unplanned meters at each end.
 */
package com.brivaza.airpush.feature.device

data class WalkingRoute(
    val points: List<WalkingCoordinate>,
    val distanceMeters: Double,
    val startUnplannedMeters: Double,
    val destinationUnplannedMeters: Double
)
