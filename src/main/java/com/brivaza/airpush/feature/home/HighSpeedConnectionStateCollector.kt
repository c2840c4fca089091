/*
 * Flow collector that forwards every emitted high-speed connection state to the view model, with
 * no filtering or transformation.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.HighSpeedConnectionState
import kotlinx.coroutines.flow.FlowCollector

private class HighSpeedConnectionStateCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<HighSpeedConnectionState> {
    override suspend fun emit(value: HighSpeedConnectionState) {
        viewModel.updateHighSpeedConnectionState(value)
    }
}
