/*
 * Value holding a device id and display name; data-class equality compares both fields.
 */
package com.brivaza.airpush.core.model

data class AccountBoundDevice(
    val deviceId: String,
    val displayName: String,
)
