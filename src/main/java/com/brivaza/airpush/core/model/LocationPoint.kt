/*
 * Holds one location fix with a millisecond timestamp; speed and accuracy may be null.
 */
package com.brivaza.airpush.core.model

data class LocationPoint(
    val timestampMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double?,
    val accuracyMeters: Double?
)
