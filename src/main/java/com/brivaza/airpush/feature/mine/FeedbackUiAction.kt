/*
 * Screen actions for feedback: turn picked image URIs into attachments, submit a description with
 * URIs and language, or close the page.
 */
package com.brivaza.airpush.feature.mine

internal sealed interface FeedbackUiAction {
    data class PrepareAttachments(
        val ownerId: String,
        val sourceUris: List<String>
    ) : FeedbackUiAction

    data class Submit(
        val ownerId: String,
        val description: String,
        val sourceUris: List<String>,
        val language: String
    ) : FeedbackUiAction

    data class ClosePage(val ownerId: String) : FeedbackUiAction
}
