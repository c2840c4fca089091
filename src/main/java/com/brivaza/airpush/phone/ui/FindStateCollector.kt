/*
 * Suspends while collecting find UI states, passing each one to deviceEffectHandler's
 * renderFindState.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectFindState() {
    findViewModel.uiState.collect(deviceEffectHandler::renderFindState)
}
