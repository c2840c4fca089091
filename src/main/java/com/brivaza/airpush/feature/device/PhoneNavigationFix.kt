/*
 * Holds one accepted phone position, its accuracy in meters, and its elapsed-realtime capture
 * nanos.
 */
package com.brivaza.airpush.feature.device

data class PhoneNavigationFix(
    val coordinate: WalkingCoordinate,
    val accuracyMeters: Double,
    val capturedElapsedNanos: Long
)
