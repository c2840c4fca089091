/*
 * Flow collector that hands every emitted GPS share state straight to the view model.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.GpsShareState
import kotlinx.coroutines.flow.FlowCollector

private class GpsShareStateCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<GpsShareState> {
    override suspend fun emit(value: GpsShareState) {
        viewModel.updateGpsShareState(value)
    }
}
