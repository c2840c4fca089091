package com.brivaza.airpush.feature.device

/**
 * WGS-84 degrees, the same datum as the car's and the phone's fixes.
 */
data class WalkingCoordinate(
    val latitude: Double,
    val longitude: Double,
)
