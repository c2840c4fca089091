/*
 * Value object pairing a device model's firmware release details with a flag for whether an update
 * is available.
 */
package com.brivaza.airpush.core.model

data class DeviceSoftwareUpdateInfo(
    val firmware: String,
    val releaseDate: String,
    val deviceModel: String,
    val updateApp: String,
    val note: String,
    val hasUpdate: Boolean,
)
