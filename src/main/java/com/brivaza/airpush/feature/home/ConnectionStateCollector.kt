/*
 * Wraps the view model so each collected connection state is passed to its update method.
 */
package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

private class ConnectionStateCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        viewModel.updateConnectionState(value)
    }
}
