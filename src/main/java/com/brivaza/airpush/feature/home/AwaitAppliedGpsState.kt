/*
 * Sets GPS sharing on or off, then suspends until the observed state reports that same enabled
 * flag.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.GpsShareState
import kotlinx.coroutines.flow.first

private suspend fun awaitAppliedGpsState(
    viewModel: HomeViewModel,
    enabled: Boolean,
): GpsShareState {
    // If the setting fails, this throws before any waiting.
    viewModel.setGpsSharingEnabledUseCase(enabled).getOrThrow()
    return viewModel.observeGpsShareStateUseCase().first { it.isEnabled == enabled }
}
