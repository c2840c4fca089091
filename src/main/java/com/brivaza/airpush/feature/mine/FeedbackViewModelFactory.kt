/*
 * Creates FeedbackViewModel for ViewModelProvider, passing in the submit and
 * attachment-preparation use cases that the factory holds.
 */
package com.brivaza.airpush.feature.mine

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.airpush.domain.PrepareFeedbackAttachmentUseCase
import com.brivaza.airpush.domain.SubmitAppFeedbackUseCase

internal class FeedbackViewModelFactory(
    private val submitAppFeedbackUseCase: SubmitAppFeedbackUseCase,
    private val prepareFeedbackAttachmentUseCase: PrepareFeedbackAttachmentUseCase
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless the requested class is FeedbackViewModel or one
        // of its supertypes, so the unchecked cast below cannot hand back a mismatched type.
        require(modelClass.isAssignableFrom(FeedbackViewModel::class.java))
        return FeedbackViewModel(
            submitAppFeedbackUseCase = submitAppFeedbackUseCase,
            prepareFeedbackAttachmentUseCase = prepareFeedbackAttachmentUseCase
        ) as T
    }
}
