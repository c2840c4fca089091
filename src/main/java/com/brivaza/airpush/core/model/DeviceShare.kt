/*
 * Holds one share of a device, with its optional expiry time and the permission flags attached to
 * it.
 */
package com.brivaza.airpush.core.model

data class DeviceShare(
    val shareId: String,
    val deviceId: String,
    val displayName: String,
    val expiresAtMillis: Long?,
    val canManage: Boolean,
    val isSelf: Boolean,
    val canViewLocation: Boolean,
    val canViewTrajectory: Boolean,
)
