/*
 * Snapshot of one device's identity, connection state and storage figures, where the address,
 * software version, storage values and details may be null.
 */
package com.brivaza.airpush.core.model

data class DeviceSummary(
    val address: String?,
    val deviceId: String,
    val displayName: String,
    val isConnected: Boolean,
    val softwareVersion: String?,
    val storageTotalBytes: Long?,
    val storageAvailableBytes: Long?,
    val details: DeviceDetails?,
)
