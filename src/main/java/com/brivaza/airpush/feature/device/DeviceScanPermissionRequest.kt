/*
 * Bundles a scan duration in milliseconds, a generation number and an optional target address.
 */
package com.brivaza.airpush.feature.device

data class DeviceScanPermissionRequest(
    val durationMillis: Long,
    val requestGeneration: Long,
    val targetAddress: String?,
)
