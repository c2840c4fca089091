/*
 * Ties a device id to a nullable point and address, a ring flag and sync state.
 */
package com.brivaza.airpush.core.model

data class LocationSnapshot(
    val deviceId: String,
    val point: LocationPoint?,
    val isRingEnabled: Boolean,
    val address: String?,
    val sync: FindSyncState
)
