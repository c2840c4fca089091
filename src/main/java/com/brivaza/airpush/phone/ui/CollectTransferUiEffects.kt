package com.brivaza.airpush.phone.ui

/**
 * Effects reach transferCastEffectHandler one at a time, in the order uiEffect emits them.
 */
internal suspend fun MainActivity.collectTransferUiEffects() {
    transferViewModel.uiEffect.collect { transferCastEffectHandler.renderTransferEffect(it) }
}

/** Each transfer state reaches transferCastEffectHandler: progress, results and an incoming offer's consent. */
internal suspend fun MainActivity.collectTransferUiState() {
    transferViewModel.uiState.collect { transferCastEffectHandler.renderTransferState(it.transferState) }
}
