package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brivaza.airpush.feature.mine.FeedbackUiEffect
import kotlinx.coroutines.flow.FlowCollector

private class FeedbackEffectCollector(
    private val currentFeedbackOwnerId: MutableState<String>,
    private val hasFeedbackSucceeded: MutableState<Boolean>,
    private val feedbackEffectSequence: MutableIntState,
) : FlowCollector<FeedbackUiEffect> {
    override suspend fun emit(value: FeedbackUiEffect) {
        // Drops effects meant for another owner, so an older submission cannot change this
        // screen's result.
        if (value.ownerId != currentFeedbackOwnerId.value) return
        // Any effect other than Submitted counts as failure. The counter bump makes repeated equal
        // outcomes observable.
        hasFeedbackSucceeded.value = value is FeedbackUiEffect.Submitted
        feedbackEffectSequence.intValue++
    }
}
