/*
 * Pairs a device id with a flag saying whether that device is bound.
 */
package com.brivaza.airpush.core.model

data class CloudBinding(
    val deviceId: String,
    val isBound: Boolean,
)
