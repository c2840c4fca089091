/*
 * Unit-tests the transfer feature's view models with in-memory fakes under an unconfined main
 * dispatcher. relay is a proxy ShareRepository that records the first argument of each call and
 * returns relayResult. Link is a TransferRepository whose every call returns the same mutable
 * result, and its send also records the source. collect gathers a view model's effects in the
 * test's background scope. The tests cover handwriting scaling, handwriting sent one at a time
 * with a relay fallback, the text draft rules with fallback, and the loading and deleting of
 * received records.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.HandwritingDocumentPoint
import com.brivaza.airpush.core.model.HandwritingDocumentStroke
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.AcceptIncomingTransferUseCase
import com.brivaza.airpush.domain.CancelTransferUseCase
import com.brivaza.airpush.domain.DeleteReceivedFilesUseCase
import com.brivaza.airpush.domain.LoadReceivedFilesUseCase
import com.brivaza.airpush.domain.ObserveClipboardEventsUseCase
import com.brivaza.airpush.domain.ObserveTransferUseCase
import com.brivaza.airpush.domain.ReceivedFilesRepository
import com.brivaza.airpush.domain.RejectIncomingTransferUseCase
import com.brivaza.airpush.domain.RelayToDeviceUseCase
import com.brivaza.airpush.domain.RequestClipboardUseCase
import com.brivaza.airpush.domain.ResumePendingIncomingTransferUseCase
import com.brivaza.airpush.domain.SendClipboardUseCase
import com.brivaza.airpush.domain.SendHandwritingUseCase
import com.brivaza.airpush.domain.SendHandwritingWithFallbackUseCase
import com.brivaza.airpush.domain.SendTextWithFallbackUseCase
import com.brivaza.airpush.domain.SendTransferUseCase
import com.brivaza.airpush.domain.SendWebLinkUseCase
import com.brivaza.airpush.domain.ShareRepository
import com.brivaza.airpush.domain.TouchRepository
import com.brivaza.airpush.domain.TransferRepository
import java.io.IOException
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric keeps the Android main dispatcher that setMain wraps out of the plain JVM.
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TransferRulesTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * The collector runs in backgroundScope on an unconfined dispatcher that shares the test
     * scheduler, so each effect is appended as it is emitted and the collector is cancelled when
     * the test ends.
     */
    private fun <T> TestScope.collect(flow: Flow<T>): List<T> =
        mutableListOf<T>().also { seen -> backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { flow.toList(seen) } }

    private val relayed = mutableListOf<String>()
    /**
     * The relay starts out failing with relay_unavailable; a test sets a success when the relay
     * should work.
     */
    private var relayResult: OperationResult<Unit> = OperationResult.Failure(OperationFailure("relay_unavailable", true))
    /**
     * Every call on the proxy is handled the same way: the first argument is cast to String and
     * recorded, and relayResult is returned.
     */
    private val relay = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ShareRepository::class.java)) { _, _, args ->
        relayed += args[0] as String
        relayResult
    } as ShareRepository

    /**
     * result is a var, so a test can switch the link between failure and success partway through.
     */
    private class Link(var result: Result<Unit>) : TransferRepository {
        val sent = mutableListOf<TransferSource>()
        override val transferState = MutableStateFlow<TransferState>(TransferState.Idle)
        override val clipboardEvents: Flow<ClipboardEvent> = emptyFlow()
        /**
         * No share target is ever captured, and isShareTargetCurrent always answers false.
         */
        override fun captureShareTarget(expectedTarget: DeviceTarget, shouldRequireControl: Boolean): ShareTarget? = null
        override fun isShareTargetCurrent(target: ShareTarget, shouldRequireControl: Boolean) = false
        /**
         * send records the source even when result is a failure, so sent counts attempts and not
         * deliveries.
         */
        override suspend fun send(source: TransferSource, shareTarget: ShareTarget?): Result<Unit> = result.also { sent += source }
        override suspend fun sendWebLink(url: String, title: String?, shareTarget: ShareTarget?) = result
        override suspend fun acceptIncoming(transferId: String) = result
        override suspend fun rejectIncoming(transferId: String, reasonCode: String) = result
        override suspend fun resumePendingIncoming() = result
        override suspend fun cancel(transferId: String) = result
        override suspend fun sendClipboard(text: String, traceId: String) = result
        override suspend fun requestClipboard(traceId: String) = result
    }

    /**
     * The same link backs both the direct send and the text fallback, and relay is the fallback's
     * second path.
     */
    private fun transferViewModel(link: Link) = TransferViewModel(
        ObserveTransferUseCase(link), ObserveClipboardEventsUseCase(link), SendTransferUseCase(link),
        SendTextWithFallbackUseCase(SendTransferUseCase(link), RelayToDeviceUseCase(relay)), SendWebLinkUseCase(link),
        SendClipboardUseCase(link), RequestClipboardUseCase(link), AcceptIncomingTransferUseCase(link),
        RejectIncomingTransferUseCase(link), CancelTransferUseCase(link), ResumePendingIncomingTransferUseCase(link),
    )

    @Test
    fun handwritingStrokesAreScaledToThePad() {
        // 0xFF336699 becomes the stroke colour 0x336699, with the alpha byte dropped.
        val ink = ComposeInkStroke(Color(0xFF336699), listOf(Offset(0f, 0f), Offset(50f, 100f), Offset(150f, -20f)))
        // The stroke is measured against a 100 by 200 pad with a pen width of 4 pixels.
        val stroke = ink.toHandwritingStroke(IntSize(100, 200), penWidthPixels = 4f)
        // Points past the pad's edge are held on it.
        val expected = HandwritingDocumentStroke(
            0x336699,
            listOf(HandwritingDocumentPoint(0, 0, 4), HandwritingDocumentPoint(50, 100, 4), HandwritingDocumentPoint(100, 0, 4)),
        )
        // On the same pad, (150, -20) is clamped to (100, 0) and the base width stays 4.
        assertEquals(HandwritingDocument(100, 200, 4, listOf(expected)), handwritingDocument(listOf(stroke), 100, 200))
        // The same stroke on a pad twice the size doubles positions and widths.
        val doubled = handwritingDocument(listOf(stroke), 200, 400)
        // Doubling the pad doubles the base width from 4 to 8.
        assertEquals(8, doubled.baseWidthPixels)
        // The point at (50, 100) becomes (100, 200) with width 8.
        assertEquals(HandwritingDocumentPoint(100, 200, 8), doubled.strokes.single().points[1])
    }

    @Test
    fun handwritingIsSentOnceAtATimeAndFallsBackToTheRelay() = runTest {
        // The direct send stays suspended on this deferred, so the second send finds the first one
        // still in flight.
        val direct = CompletableDeferred<OperationResult<Unit>>()
        val touch = object : TouchRepository {
            var calls = 0
            override suspend fun enterSession(traceId: String) = OperationResult.Success(Unit)
            override suspend fun exitSession(traceId: String) = Unit
            override suspend fun sendText(text: String, traceId: String) = OperationResult.Success(Unit)
            override suspend fun sendGesture(gesture: TouchGesture, traceId: String) = OperationResult.Success(Unit)
            override suspend fun sendHandwriting(document: HandwritingDocument, traceId: String) = direct.also { calls++ }.await()
        }
        // The relay is set to succeed, so the fallback can deliver.
        relayResult = OperationResult.Success(Unit)
        val viewModel = HandwritingViewModel(SendHandwritingWithFallbackUseCase(SendHandwritingUseCase(touch), RelayToDeviceUseCase(relay)))
        val effects = collect(viewModel.uiEffect)
        val document = handwritingDocument(emptyList(), 10, 10)
        viewModel.send(document)
        // The second send arrives while the first is in flight, and it is dropped: calls and
        // relayed both end at 1.
        viewModel.send(document)
        assertTrue(viewModel.uiState.value.isSending)
        // Completing the direct send with a failure makes the view model fall back to the relay,
        // which succeeds.
        direct.complete(OperationResult.Failure(OperationFailure("control_link_unavailable", true)))
        assertEquals(1, touch.calls)
        assertEquals(1, relayed.size)
        assertFalse(viewModel.uiState.value.isSending)
        // The relayed success emits exactly one Sent effect and no failure effect.
        assertEquals(listOf<HandwritingUiEffect>(HandwritingUiEffect.Sent), effects)
    }

    @Test
    fun textDialogKeepsTheDraftUntilTheTextIsSent() = runTest {
        // The link fails, so text must fall back to the relay, which also fails at first.
        val link = Link(Result.failure(IOException("no link")))
        val viewModel = transferViewModel(link)
        val effects = collect(viewModel.uiEffect)
        viewModel.onAction(TransferUiAction.ShowTextDialog)
        // 32 * 1024 + 1 is 32 769 characters; the draft is refused as text_too_large and nothing
        // is sent.
        viewModel.onAction(TransferUiAction.UpdateTextDraft("x".repeat(32 * 1024 + 1)))
        viewModel.onAction(TransferUiAction.SendTextDraft)
        assertTrue(link.sent.isEmpty())
        // The draft " hello " is trimmed to hello for sending, but the draft itself stays
        // untrimmed.
        viewModel.onAction(TransferUiAction.UpdateTextDraft(" hello "))
        viewModel.onAction(TransferUiAction.SendTextDraft)
        // The direct send failed and the relay got hello, but the relay also failed, so the dialog
        // and the draft are both kept.
        assertEquals(listOf("hello"), relayed)
        assertTrue(viewModel.uiState.value.isTextDialogVisible)
        assertEquals(" hello ", viewModel.uiState.value.textDraft)
        // With the link now succeeding, the third send goes direct, which closes the dialog and
        // clears the draft.
        link.result = Result.success(Unit)
        viewModel.onAction(TransferUiAction.SendTextDraft)
        val state = viewModel.uiState.value
        assertFalse(state.isTextDialogVisible || state.isSendingText)
        assertEquals("", state.textDraft)
        // The effects come out in order: the size refusal, the relay failure, then the sent
        // notice.
        assertEquals(
            listOf(TransferUiEffect.ShowFailure("text_too_large"), TransferUiEffect.ShowFailure("relay_unavailable"), TransferUiEffect.TextSent),
            effects,
        )
    }

    @Test
    fun receiveRecordsReportDeleteOutcomesAndReloadAfterAnError() = runTest {
        val file = ReceivedFile("1", "t1", "a.jpg", "content://media/1", "image/jpeg", 10L, 1L)
        var failLoad = true
        var deleteResult = Result.success(1)
        val repository = object : ReceivedFilesRepository {
            // observe throws while failLoad is true, which the view model reports as an error
            // code.
            override fun observe() = flow { if (failLoad) throw IOException("") else emit(listOf(file)) }
            override suspend fun record(file: ReceivedFile) = Result.success(Unit)
            override suspend fun delete(files: List<ReceivedFile>, shouldDeleteLocalFiles: Boolean) = deleteResult
        }
        val viewModel = ReceiveRecordsViewModel(LoadReceivedFilesUseCase(repository), DeleteReceivedFilesUseCase(repository))
        val effects = collect(viewModel.uiEffect)
        // The load already failed during construction, since the error code is present before any
        // call.
        assertEquals("receive_records_load_failed", viewModel.uiState.value.errorCode)
        failLoad = false
        viewModel.refreshRecords()
        // A successful refresh gives the default state plus the records, so the error code is
        // cleared.
        assertEquals(ReceiveRecordsUiState(records = listOf(file)), viewModel.uiState.value)
        viewModel.delete(listOf(file), shouldDeleteLocalFiles = true)
        // A successful delete raises deleteSuccessToken above zero.
        assertTrue(viewModel.uiState.value.deleteSuccessToken > 0L)
        deleteResult = Result.failure(IOException("denied"))
        viewModel.delete(listOf(file), shouldDeleteLocalFiles = false)
        // A failed delete raises deleteFailureToken and leaves isDeleting false.
        assertTrue(viewModel.uiState.value.deleteFailureToken > 0L)
        assertFalse(viewModel.uiState.value.isDeleting)
        // Only the successful delete emits Deleted; the failure shows up only through its token.
        assertEquals(listOf<ReceiveRecordsUiEffect>(ReceiveRecordsUiEffect.Deleted), effects)
    }
}
