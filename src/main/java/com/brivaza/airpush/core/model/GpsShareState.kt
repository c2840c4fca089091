/*
 * Value snapshot of sharing flags, a sent count and a status code string.
 */
package com.brivaza.airpush.core.model

data class GpsShareState(
    val isEnabled: Boolean,
    val isStreaming: Boolean,
    val isPausedForTouch: Boolean,
    val sentCount: Int,
    val statusCode: String,
)
