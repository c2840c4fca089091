/*
 * Suspends the caller while passing each cast UI state to
 * transferCastEffectHandler.renderCastState.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectCastUiState() {
    castViewModel.uiState.collect { transferCastEffectHandler.renderCastState(it) }
}
