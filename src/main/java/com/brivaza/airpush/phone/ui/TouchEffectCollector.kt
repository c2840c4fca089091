/*
 * Suspends while collecting touch effects, passing each one to transferCastEffectHandler's
 * renderTouchEffect.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectTouchEffects() {
    touchViewModel.uiEffect.collect(transferCastEffectHandler::renderTouchEffect)
}
