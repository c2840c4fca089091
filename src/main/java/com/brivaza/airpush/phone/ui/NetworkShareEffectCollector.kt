/*
 * Suspends while collecting network-share effects, handing each one to transferCastEffectHandler's
 * renderNetworkShareEffect.
 */
package com.brivaza.airpush.phone.ui

internal suspend fun MainActivity.collectNetworkShareEffects() {
    networkShareViewModel.uiEffect.collect(transferCastEffectHandler::renderNetworkShareEffect)
}
