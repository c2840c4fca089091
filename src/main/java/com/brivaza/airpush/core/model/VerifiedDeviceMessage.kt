/*
 * Holds a message payload tied to a device id and generation number.
 */
package com.brivaza.airpush.core.model

data class VerifiedDeviceMessage(
    val deviceId: String,
    val generation: Long,
    val payload: String,
)
