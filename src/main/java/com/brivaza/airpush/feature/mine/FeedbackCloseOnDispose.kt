/*
 * A DisposableEffect result that passes feedbackOwnerId to onCloseFeedback when the effect is
 * disposed.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.runtime.DisposableEffectResult

class FeedbackCloseOnDispose(
    private val onCloseFeedback: (String) -> Unit,
    private val feedbackOwnerId: String,
) : DisposableEffectResult {
    override fun dispose() {
        onCloseFeedback(feedbackOwnerId)
    }
}
