package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brivaza.airpush.feature.mine.FeedbackViewModel

/**
 * Suspends for as long as the effect flow is collected, so cancel the calling coroutine to stop.
 * The owner id is read at each emit.
 */
private suspend fun collectFeedbackEffects(
    feedbackViewModel: FeedbackViewModel,
    currentFeedbackOwnerId: MutableState<String>,
    hasFeedbackSucceeded: MutableState<Boolean>,
    feedbackEffectSequence: MutableIntState,
) {
    feedbackViewModel.uiEffect.collect(
        FeedbackEffectCollector(
            currentFeedbackOwnerId = currentFeedbackOwnerId,
            hasFeedbackSucceeded = hasFeedbackSucceeded,
            feedbackEffectSequence = feedbackEffectSequence,
        ),
    )
}
