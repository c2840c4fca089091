/*
 * Compose effect cleanup that passes the stored feedback owner ID to the close callback when
 * disposed.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.runtime.DisposableEffectResult

internal class FeedbackCloseOnDispose(
    private val onCloseFeedback: (String) -> Unit,
    private val feedbackOwnerId: String,
) : DisposableEffectResult {
    override fun dispose() {
        onCloseFeedback(feedbackOwnerId)
    }
}
