/*
 * Carries a success flag together with a message text for one settings outcome.
 */
package com.brivaza.airpush.feature.device

internal data class DeviceSettingResult(
    val isSuccess: Boolean,
    val message: String,
)
