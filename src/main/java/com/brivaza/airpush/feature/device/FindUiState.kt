/*
 * Holds one immutable snapshot of the find-device screen; as a data class it changes only through
 * copy, and equality compares all twelve fields.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.core.model.FindSyncState
import com.brivaza.airpush.core.model.LocationPoint

data class FindUiState(
    val location: LocationPoint?,
    val address: String?,
    val trajectory: List<LocationPoint>,
    val selectedDays: Int,
    val isLoading: Boolean,
    val isRingEnabled: Boolean,
    val failureCode: String?,
    val playbackSpeed: Float,
    val playbackIndex: Int,
    val isPlaying: Boolean,
    val sync: FindSyncState,
    val navigation: FindNavigationState
)
