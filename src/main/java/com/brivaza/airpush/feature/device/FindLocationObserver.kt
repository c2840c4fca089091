/*
 * Collects the location use case's flow into a LocationSnapshotCollector bound to the view model,
 * suspending until collection ends.
 */
package com.brivaza.airpush.feature.device

import com.brivaza.airpush.domain.ObserveFindLocationUseCase

internal class FindLocationObserver(
    private val observeFindLocationUseCase: ObserveFindLocationUseCase,
    private val viewModel: FindViewModel
) {
    suspend fun run() {
        observeFindLocationUseCase().collect(LocationSnapshotCollector(viewModel))
    }
}
