/*
 * Outcome of a feedback submission: plain success, or a failure code with a flag that says whether
 * a retry is allowed.
 */
package com.brivaza.airpush.domain

sealed interface FeedbackGatewayResult {
    data object Success : FeedbackGatewayResult

    data class Failure(
        val code: String,
        val canRetry: Boolean,
    ) : FeedbackGatewayResult
}
