/*
 * Feedback screen state: progress flags, an optional owner, prepared attachments and rejected
 * image URIs; the defaults describe an idle, empty screen.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.FeedbackAttachment

internal data class FeedbackUiState(
    val isSubmitting: Boolean = false,
    val ownerId: String? = null,
    val isPreparingImages: Boolean = false,
    val attachments: List<FeedbackAttachment> = emptyList(),
    val rejectedImageUris: List<String> = emptyList()
)
