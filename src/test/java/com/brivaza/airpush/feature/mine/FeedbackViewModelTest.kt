/*
 * Tests FeedbackViewModel with a fake repository that records each attachment it prepares and each
 * submission. The fake rejects any URI in a given set. The tests cover how a picked list is cut
 * down before preparation and when a submit is refused. A submit must match the owner, the
 * prepared selection and have no rejected image left. Effects are collected on the main dispatcher
 * from before the first action.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.FeedbackAttachment
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.FeedbackRepository
import com.brivaza.airpush.domain.PrepareFeedbackAttachmentUseCase
import com.brivaza.airpush.domain.SubmitAppFeedbackUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackViewModelTest {
    private class FakeFeedbackRepository(private val rejected: Set<String> = emptySet()) : FeedbackRepository {
        val prepared = mutableListOf<String>()
        val submitted = mutableListOf<Triple<String, List<String>, String>>()

        override suspend fun prepareAttachment(sourceUri: String, traceId: String): OperationResult<FeedbackAttachment> {
            prepared += sourceUri
            return if (sourceUri in rejected) {
                // A rejected URI fails with a code that cannot be retried, which the view model
                // must show in rejectedImageUris.
                OperationResult.Failure(OperationFailure("feedback_invalid_image", canRetry = false))
            } else {
                // Every other URI succeeds with the same three bytes, tagged as PNG.
                OperationResult.Success(FeedbackAttachment(sourceUri, "image/png", byteArrayOf(1, 2, 3)))
            }
        }

        override suspend fun submitFeedback(
            description: String,
            attachments: List<FeedbackAttachment>,
            language: String,
            uploadGrantsIdempotencyKey: String,
            submitIdempotencyKey: String,
            traceId: String,
        ): OperationResult<Unit> {
            // Only the description, the attachment source URIs and the language are recorded. The
            // idempotency keys and traceId are ignored.
            submitted += Triple(description, attachments.map { it.sourceUri }, language)
            return OperationResult.Success(Unit)
        }
    }

    private fun viewModel(repository: FeedbackRepository) =
        FeedbackViewModel(SubmitAppFeedbackUseCase(repository), PrepareFeedbackAttachmentUseCase(repository))

    @Test
    fun keepsAtMostThreeDistinctImagesInPickOrder() {
        val repository = FakeFeedbackRepository()
        val viewModel = viewModel(repository)

        // The duplicate "a" and the fourth distinct URI "d" test that the list is deduplicated and
        // capped at three.
        viewModel.onAction(FeedbackUiAction.PrepareAttachments("page", listOf("a", "a", "b", "c", "d")))

        // "d" never reaches the repository, so the cap applies before preparation, not after.
        assertEquals(listOf("a", "b", "c"), repository.prepared)
        assertEquals(listOf("a", "b", "c"), viewModel.uiState.value.attachments.map { it.sourceUri })
        // The preparing flag is cleared once all three are done.
        assertEquals(false, viewModel.uiState.value.isPreparingImages)
    }

    @Test
    fun submitsOnlyTheImagesPreparedForThisOwner() {
        val repository = FakeFeedbackRepository(rejected = setOf("bad"))
        val viewModel = viewModel(repository)
        val effects = mutableListOf<FeedbackUiEffect>()
        // Started before any action so the Submitted effect is captured.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.uiEffect.collect { effects += it } }

        viewModel.onAction(FeedbackUiAction.PrepareAttachments("page", listOf("a", "bad")))
        // The failed "bad" is kept as rejected, and only "a" is prepared.
        assertEquals(listOf("bad"), viewModel.uiState.value.rejectedImageUris)
        // Refused while a rejected image remains, for another owner, or for a different selection.
        viewModel.onAction(FeedbackUiAction.Submit("page", "text", listOf("a"), "en"))
        // Preparing only "a" again clears the rejection, which later lets the matching submit
        // through.
        viewModel.onAction(FeedbackUiAction.PrepareAttachments("page", listOf("a")))
        // Refused because "other" does not own the prepared images.
        viewModel.onAction(FeedbackUiAction.Submit("other", "text", listOf("a"), "en"))
        // Refused because the list differs from the prepared selection ["a"].
        viewModel.onAction(FeedbackUiAction.Submit("page", "text", listOf("a", "b"), "en"))
        assertTrue(repository.submitted.isEmpty())

        // Owner, selection and rejections now all match, so this is the only submit that reaches
        // the repository.
        viewModel.onAction(FeedbackUiAction.Submit("page", "text", listOf("a"), "en"))
        assertEquals(listOf(Triple("text", listOf("a"), "en")), repository.submitted)
        // The effect carries the owner id, so the right page can react.
        assertEquals(listOf<FeedbackUiEffect>(FeedbackUiEffect.Submitted("page")), effects)
        assertEquals(false, viewModel.uiState.value.isSubmitting)
        collector.cancel()
    }
}
