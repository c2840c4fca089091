/*
 * Suspends the caller while passing each cast UI effect to
 * transferCastEffectHandler.renderCastEffect, in emission order.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectCastUiEffects() {
    castViewModel.uiEffect.collect { transferCastEffectHandler.renderCastEffect(it) }
}
