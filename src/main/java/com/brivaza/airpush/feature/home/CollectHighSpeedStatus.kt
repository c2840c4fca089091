/*
 * Turns each non-blank high-speed status string into a status effect for the home screen.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.domain.ObserveHighSpeedStatusUseCase

private suspend fun collectHighSpeedStatus(
    viewModel: HomeViewModel,
    observeHighSpeedStatusUseCase: ObserveHighSpeedStatusUseCase,
) {
    // Statuses that are empty or only whitespace are skipped.
    observeHighSpeedStatusUseCase().collect { status ->
        if (status.isNotBlank()) {
            viewModel.mutableUiEffect.tryEmit(HomeUiEffect.ShowStatus(status))
        }
    }
}
