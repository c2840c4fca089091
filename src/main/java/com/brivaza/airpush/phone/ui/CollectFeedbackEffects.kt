/*
 * Sends each feedback effect from the view model into Compose state through
 * FeedbackEffectCollector; the call suspends while the flow is collected, so run it in its own
 * coroutine.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState

import com.brivaza.airpush.feature.mine.FeedbackSubmissionResult
import com.brivaza.airpush.feature.mine.FeedbackViewModel

internal suspend fun collectFeedbackEffects(
    feedbackViewModel: FeedbackViewModel,
    currentFeedbackOwnerId: MutableState<String?>,
    submissionResult: MutableState<FeedbackSubmissionResult?>,
) {
    feedbackViewModel.uiEffect.collect(FeedbackEffectCollector(currentFeedbackOwnerId, submissionResult))
}
