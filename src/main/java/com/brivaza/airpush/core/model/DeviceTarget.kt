/*
 * Describes a device to connect to: its address, transport, optional device ID and optional
 * classic fallback address.
 */
package com.brivaza.airpush.core.model

data class DeviceTarget(
    val address: String,
    val displayName: String,
    val transport: LinkTransport,
    val deviceId: String?,
    val classicFallbackAddress: String?,
    val isLegacyIdentityAllowed: Boolean,
)
