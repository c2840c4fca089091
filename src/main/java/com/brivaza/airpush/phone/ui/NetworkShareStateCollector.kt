/*
 * Suspends while collecting network-share UI states, rendering each one through
 * transferCastEffectHandler's renderNetworkShareState.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectNetworkShareState() {
    networkShareViewModel.uiState.collect(transferCastEffectHandler::renderNetworkShareState)
}
