/*
 * Turns screen actions into calls on transfer and clipboard use cases. It publishes lasting screen
 * data through a StateFlow and one-shot signals through a SharedFlow. At startup it mirrors the
 * transfer state into the screen state and turns clipboard events into effects. Each send or
 * operation runs in viewModelScope, and its result becomes a state change, an effect, or both. Any
 * failure is shown through ShowFailure, using the error's message or a fixed code.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.domain.AcceptIncomingTransferUseCase
import com.brivaza.airpush.domain.CancelTransferUseCase
import com.brivaza.airpush.domain.ObserveClipboardEventsUseCase
import com.brivaza.airpush.domain.ObserveTransferUseCase
import com.brivaza.airpush.domain.RejectIncomingTransferUseCase
import com.brivaza.airpush.domain.RequestClipboardUseCase
import com.brivaza.airpush.domain.ResumePendingIncomingTransferUseCase
import com.brivaza.airpush.domain.SendClipboardUseCase
import com.brivaza.airpush.domain.SendTextWithFallbackUseCase
import com.brivaza.airpush.domain.SendTransferUseCase
import com.brivaza.airpush.domain.SendWebLinkUseCase

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class TransferViewModel(
    observeTransferUseCase: ObserveTransferUseCase,
    observeClipboardEventsUseCase: ObserveClipboardEventsUseCase,
    sendTransferUseCase: SendTransferUseCase,
    sendTextWithFallbackUseCase: SendTextWithFallbackUseCase,
    sendWebLinkUseCase: SendWebLinkUseCase,
    sendClipboardUseCase: SendClipboardUseCase,
    requestClipboardUseCase: RequestClipboardUseCase,
    acceptIncomingTransferUseCase: AcceptIncomingTransferUseCase,
    rejectIncomingTransferUseCase: RejectIncomingTransferUseCase,
    cancelTransferUseCase: CancelTransferUseCase,
    resumePendingIncomingTransferUseCase: ResumePendingIncomingTransferUseCase
) : ViewModel() {
    /**
     * The two observe use cases are not kept as fields because they are used only during
     * construction.
     */
    private val sendTransferUseCase = sendTransferUseCase
    private val sendTextWithFallbackUseCase = sendTextWithFallbackUseCase
    private val sendWebLinkUseCase = sendWebLinkUseCase
    private val sendClipboardUseCase = sendClipboardUseCase
    private val requestClipboardUseCase = requestClipboardUseCase
    private val acceptIncomingTransferUseCase = acceptIncomingTransferUseCase
    private val rejectIncomingTransferUseCase = rejectIncomingTransferUseCase
    private val cancelTransferUseCase = cancelTransferUseCase
    private val resumePendingIncomingTransferUseCase = resumePendingIncomingTransferUseCase

    /**
     * Seeding from the flow's current value means uiState holds a real transfer state before the
     * collector below has run.
     */
    private val mutableUiState = MutableStateFlow(
        TransferUiState(transferState = observeTransferUseCase().value)
    )
    val uiState: StateFlow<TransferUiState> = mutableUiState.asStateFlow()

    /**
     * With no replay, effects emitted while nothing collects are lost. The buffer of 8 lets emit
     * and tryEmit go ahead without waiting for slow collectors until 8 effects are pending.
     */
    private val mutableUiEffect = MutableSharedFlow<TransferUiEffect>(extraBufferCapacity = 8)
    val uiEffect: SharedFlow<TransferUiEffect> = mutableUiEffect.asSharedFlow()

    init {
        // Each emission replaces only transferState, so dialog visibility, drafts and sending
        // flags set by actions survive updates. Collection ends when viewModelScope is cancelled.
        viewModelScope.launch {
            observeTransferUseCase().collect { transferState ->
                mutableUiState.value = mutableUiState.value.copy(transferState = transferState)
            }
        }
        viewModelScope.launch {
            // emit suspends when the buffer is full, so this collector pauses rather than dropping
            // a clipboard effect.
            observeClipboardEventsUseCase().collect { event ->
                when (event) {
                    is ClipboardEvent.RemoteText -> mutableUiEffect.emit(
                        TransferUiEffect.ApplyRemoteClipboard(event.text)
                    )
                    is ClipboardEvent.Failure -> mutableUiEffect.emit(
                        TransferUiEffect.ShowFailure(event.errorCode)
                    )
                }
            }
        }
    }

    /**
     * Dispatches synchronously. Dialog and draft actions change state at once, while send and
     * operation actions start coroutines and return before they finish.
     */
    fun onAction(action: TransferUiAction) {
        when (action) {
            // tryEmit does not suspend; it returns false and drops the effect when the buffer
            // already holds 8 pending effects.
            TransferUiAction.PickFile -> mutableUiEffect.tryEmit(TransferUiEffect.OpenFilePicker)
            TransferUiAction.ShowTextDialog -> mutableUiState.value = mutableUiState.value.copy(
                isTextDialogVisible = true
            )
            // Dismissing also clears the draft, so a reopened dialog starts empty.
            TransferUiAction.DismissTextDialog -> mutableUiState.value = mutableUiState.value.copy(
                isTextDialogVisible = false,
                textDraft = ""
            )
            is TransferUiAction.UpdateTextDraft -> mutableUiState.value = mutableUiState.value.copy(
                textDraft = action.text
            )
            TransferUiAction.SendTextDraft -> sendTextDraft()
            TransferUiAction.ShowWebLinkDialog -> mutableUiState.value = mutableUiState.value.copy(
                isWebLinkDialogVisible = true
            )
            TransferUiAction.DismissWebLinkDialog -> mutableUiState.value = mutableUiState.value.copy(
                isWebLinkDialogVisible = false,
                webLinkDraft = ""
            )
            is TransferUiAction.UpdateWebLinkDraft -> mutableUiState.value = mutableUiState.value.copy(
                webLinkDraft = action.text
            )
            TransferUiAction.SendWebLinkDraft -> sendWebLinkDraft()
            is TransferUiAction.SendWebLink -> sendWebLink(
                url = action.url,
                title = action.title,
                shareTarget = action.shareTarget
            )
            is TransferUiAction.Send -> send(action.source, action.shareTarget)
            // Reading the phone clipboard is left to the collector of this effect, which is
            // expected to answer with PhoneClipboardLoaded, and that action leads to
            // sendClipboard.
            TransferUiAction.SendPhoneClipboard -> mutableUiEffect.tryEmit(
                TransferUiEffect.ReadPhoneClipboard
            )
            is TransferUiAction.PhoneClipboardLoaded -> sendClipboard(action.text)
            // Unlike SendPhoneClipboard, this asks the remote side for its clipboard; on success
            // the collector gets a ClipboardRequested effect.
            TransferUiAction.RequestAutoBoxClipboard -> requestClipboard()
            is TransferUiAction.AcceptIncoming -> runOperation {
                acceptIncomingTransferUseCase(action.transferId)
            }
            is TransferUiAction.RejectIncoming -> runOperation {
                rejectIncomingTransferUseCase(action.transferId, action.reasonCode)
            }
            is TransferUiAction.Cancel -> runOperation { cancelTransferUseCase(action.transferId) }
            TransferUiAction.ResumePendingIncoming -> runOperation {
                resumePendingIncomingTransferUseCase()
            }
        }
    }

    /**
     * Checks happen before any coroutine starts. A trimmed blank draft does nothing, and an
     * oversized one fails at once without touching the sending flag.
     */
    private fun sendTextDraft() {
        val text = mutableUiState.value.textDraft.trim()
        if (text.isBlank()) return
        // The limit counts UTF-8 bytes, not characters. For example, 11,000 three-byte characters
        // come to 33,000 bytes, which is over 32,768 and is rejected.
        if (text.toByteArray().size > MAX_TEXT_BYTES) {
            mutableUiEffect.tryEmit(TransferUiEffect.ShowFailure(ERROR_TEXT_TOO_LARGE))
            return
        }
        viewModelScope.launch {
            // Both result branches reset isSendingText, so the flag only stays true while the use
            // case is running.
            mutableUiState.value = mutableUiState.value.copy(isSendingText = true)
            when (val result = sendTextWithFallbackUseCase(text, traceId("text"))) {
                is OperationResult.Success -> {
                    // Only success closes the dialog and clears the draft; on failure the draft
                    // stays so it can be sent again.
                    mutableUiState.value = mutableUiState.value.copy(
                        isTextDialogVisible = false,
                        textDraft = "",
                        isSendingText = false
                    )
                    mutableUiEffect.emit(TransferUiEffect.TextSent)
                }

                is OperationResult.Failure -> {
                    mutableUiState.value = mutableUiState.value.copy(isSendingText = false)
                    mutableUiEffect.emit(TransferUiEffect.ShowFailure(result.failure.code))
                }
            }
        }
    }

    /**
     * fromDialog = true makes sendWebLink update and close the link dialog; the trimmed draft is
     * sent with no title or share target.
     */
    private fun sendWebLinkDraft() {
        sendWebLink(
            url = mutableUiState.value.webLinkDraft.trim(),
            title = null,
            shareTarget = null,
            fromDialog = true
        )
    }

    private fun sendWebLink(
        url: String,
        title: String?,
        shareTarget: ShareTarget?,
        fromDialog: Boolean = false
    ) {
        // A blank URL returns quietly, with no failure effect.
        if (url.isBlank()) return
        viewModelScope.launch {
            // Only sends started from the dialog touch dialog state. SendWebLink actions from
            // elsewhere report their outcome only through effects.
            if (fromDialog) {
                mutableUiState.value = mutableUiState.value.copy(isSendingWebLink = true)
            }
            // onSuccess and onFailure take inline lambdas, which is why the suspending emit and
            // emitFailure can be called inside them.
            sendWebLinkUseCase(url = url, title = title, shareTarget = shareTarget)
                .onSuccess {
                    if (fromDialog) {
                        mutableUiState.value = mutableUiState.value.copy(
                            isWebLinkDialogVisible = false,
                            webLinkDraft = "",
                            isSendingWebLink = false
                        )
                    }
                    mutableUiEffect.emit(TransferUiEffect.WebLinkSent)
                }
                .onFailure { failure ->
                    if (fromDialog) {
                        mutableUiState.value = mutableUiState.value.copy(isSendingWebLink = false)
                    }
                    emitFailure(failure)
                }
        }
    }

    /**
     * Only a Text source gives a success effect (TextSent). Other sources finish silently unless
     * they fail.
     */
    private fun send(source: TransferSource, shareTarget: ShareTarget?) {
        viewModelScope.launch {
            sendTransferUseCase(source, shareTarget).onFailure { failure ->
                emitFailure(failure)
            }.onSuccess {
                if (source is TransferSource.Text) {
                    mutableUiEffect.emit(TransferUiEffect.TextSent)
                }
            }
        }
    }

    private fun sendClipboard(text: String) {
        viewModelScope.launch {
            // Each call gets a fresh trace id with the prefix "clipboard-send".
            sendClipboardUseCase(text, traceId("clipboard-send"))
                .onSuccess { mutableUiEffect.emit(TransferUiEffect.ClipboardSent) }
                .onFailure { failure -> emitFailure(failure) }
        }
    }

    private fun requestClipboard() {
        viewModelScope.launch {
            requestClipboardUseCase(traceId("clipboard-get"))
                .onSuccess { mutableUiEffect.emit(TransferUiEffect.ClipboardRequested) }
                .onFailure { failure -> emitFailure(failure) }
        }
    }

    /**
     * For operations whose success needs no signal: a successful Result is ignored, and only a
     * failure reaches the UI.
     */
    private fun runOperation(operation: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            operation().onFailure { failure -> emitFailure(failure) }
        }
    }

    /**
     * A null or blank message becomes ERROR_UNKNOWN, so the UI never gets an empty failure code.
     */
    private suspend fun emitFailure(error: Throwable) {
        val message = error.message.orEmpty().ifBlank { ERROR_UNKNOWN }
        mutableUiEffect.emit(TransferUiEffect.ShowFailure(message))
    }

    private companion object {
        /**
         * 32 * 1024 = 32,768 bytes; a draft of exactly this size is still allowed because the
         * check uses a strict greater-than.
         */
        const val MAX_TEXT_BYTES = 32 * 1024
        const val ERROR_TEXT_TOO_LARGE = "text_too_large"
        const val ERROR_UNKNOWN = "unknown"

        /**
         * Appends System.nanoTime in hexadecimal to the prefix; for example, a nanoTime of 255
         * with prefix "text" gives "text-ff".
         */
        fun traceId(prefix: String): String =
            "$prefix-${System.nanoTime().toString(16)}"
    }
}
