/*
 * Holds whether a send is running and an optional failure code.
 */
package com.brivaza.airpush.feature.device

data class DeviceSettingsUiState(
    val isSending: Boolean,
    val failureCode: String?,
)
