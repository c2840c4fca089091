package com.brivaza.airpush.phone.ui

/**
 * Suspends until uiEffect completes or the calling coroutine is cancelled.
 */
internal suspend fun MainActivity.collectAccountEffects() {
    accountViewModel.uiEffect.collect(AccountEffectFlowCollector(accountEffectHandler))
}
