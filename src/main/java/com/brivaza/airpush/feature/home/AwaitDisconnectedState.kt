package com.brivaza.airpush.feature.home

import com.brivaza.airpush.core.model.ConnectionState
import kotlinx.coroutines.flow.first

/**
 * Returns the first matching state. If the flow ends without one, first throws
 * NoSuchElementException.
 */
private suspend fun awaitDisconnectedState(
    viewModel: HomeViewModel,
): ConnectionState {
    // Any state other than connected or connecting counts as disconnected.
    return viewModel.observeConnectionUseCase().first { state ->
        state !is ConnectionState.Connected && state !is ConnectionState.Connecting
    }
}
