/*
 * Immutable value pairing a device address with name, transport, timestamp and optional id.
 */
package com.brivaza.airpush.core.model

data class DeviceRecord(
    val address: String,
    val displayName: String,
    val transport: LinkTransport,
    val lastConnectedAtMillis: Long,
    val deviceId: String?,
)
