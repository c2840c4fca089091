/*
 * Turns feedback effects into a submission result held in Compose state, and keeps only the
 * effects whose owner id matches the current owner.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState

import com.brivaza.airpush.feature.mine.FeedbackSubmissionResult
import com.brivaza.airpush.feature.mine.FeedbackUiEffect

import kotlinx.coroutines.flow.FlowCollector

internal class FeedbackEffectCollector(
    private val currentFeedbackOwnerId: MutableState<String?>,
    private val submissionResult: MutableState<FeedbackSubmissionResult?>,
) : FlowCollector<FeedbackUiEffect> {
    override suspend fun emit(value: FeedbackUiEffect) {
        // Ignore effects that belong to a different feedback owner.
        if (value.ownerId != currentFeedbackOwnerId.value) return
        // Each accepted effect replaces any earlier result, so the state holds only the latest
        // outcome; ShowFailure keeps its code inside Failure.
        submissionResult.value = when (value) {
            is FeedbackUiEffect.Submitted -> FeedbackSubmissionResult.Success
            is FeedbackUiEffect.ShowFailure -> FeedbackSubmissionResult.Failure(value.code)
        }
    }
}
