package com.brivaza.airpush.feature.mine

/**
 * The outcome of one feedback submission as the feedback page shows it; Failure carries only the
 * code and the page maps it to its message.
 */
sealed interface FeedbackSubmissionResult {
    data object Success : FeedbackSubmissionResult

    data class Failure(val code: String) : FeedbackSubmissionResult
}
