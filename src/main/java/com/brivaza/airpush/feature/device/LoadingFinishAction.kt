package com.brivaza.airpush.feature.device

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class LoadingFinishAction(
    private val remainingMillis: Long,
    private val generation: Long,
    private val viewModel: FindViewModel
) {
    suspend fun run() {
        // The job handle is cleared only if this action still owns the current loading cycle.
        delay(remainingMillis)
        // A newer loading cycle owns the state if the generation moved on.
        if (generation == viewModel.loadingGeneration) {
            viewModel.mutableUiState.update {
                it.copy(isLoading = false)
            }
            viewModel.loadingFinishJob = null
        }
    }
}
