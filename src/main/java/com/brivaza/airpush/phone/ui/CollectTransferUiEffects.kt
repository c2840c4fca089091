package com.brivaza.airpush.phone.ui

/**
 * Effects reach transferCastEffectHandler one at a time, in the order uiEffect emits them.
 */
internal suspend fun MainActivity.collectTransferUiEffects() {
    transferViewModel.uiEffect.collect { transferCastEffectHandler.renderTransferEffect(it) }
}
