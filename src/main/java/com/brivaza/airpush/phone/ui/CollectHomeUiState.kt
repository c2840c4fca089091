/*
 * Suspends the caller while rendering each home UI state through renderHomeState, in order.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectHomeUiState() {
    homeViewModel.uiState.collect { state ->
        renderHomeState(state)
    }
}
