package com.brivaza.airpush.core.model

/**
 * Comprehensive device information.
 */
data class DeviceDetails(
    val model: String,
    val brand: String,
    val androidVersion: String,
    val processor: String,
    val screen: String,
    val ramAvailableBytes: Long?,
    val ramTotalBytes: Long?,
    val battery: String,
    val uptime: String,
    val ipAddress: String,
    val serialNumber: String
)
