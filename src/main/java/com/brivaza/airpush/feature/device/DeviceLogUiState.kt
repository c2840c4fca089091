/*
 * Holds device log screen state: IDs, loading flag, log text and failure code.
 */
package com.brivaza.airpush.feature.device

data class DeviceLogUiState(
    val ownerId: String?,
    val requestId: String?,
    val isLoading: Boolean,
    val logText: String,
    val failureCode: String?,
)
