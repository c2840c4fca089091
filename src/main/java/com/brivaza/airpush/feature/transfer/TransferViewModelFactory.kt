/*
 * Supplies TransferViewModel instances to the lifecycle library's ViewModelProvider by forwarding
 * the eleven use cases handed to its constructor. The provider calls create with the requested
 * class; a class check decides whether a TransferViewModel is built or an exception is thrown.
 * Every view model this factory builds receives the same use-case references, so whatever state
 * those objects hold is shared across them. Nothing is stored per call, so the factory can be
 * reused.
 */
package com.brivaza.airpush.feature.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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

class TransferViewModelFactory(
    private val observeTransferUseCase: ObserveTransferUseCase,
    private val observeClipboardEventsUseCase: ObserveClipboardEventsUseCase,
    private val sendTransferUseCase: SendTransferUseCase,
    private val sendTextWithFallbackUseCase: SendTextWithFallbackUseCase,
    private val sendWebLinkUseCase: SendWebLinkUseCase,
    private val sendClipboardUseCase: SendClipboardUseCase,
    private val requestClipboardUseCase: RequestClipboardUseCase,
    private val acceptIncomingTransferUseCase: AcceptIncomingTransferUseCase,
    private val rejectIncomingTransferUseCase: RejectIncomingTransferUseCase,
    private val cancelTransferUseCase: CancelTransferUseCase,
    private val resumePendingIncomingTransferUseCase: ResumePendingIncomingTransferUseCase
) : ViewModelProvider.Factory {
    /**
     * Builds a new TransferViewModel on every call and keeps no cache. Reusing one instance per
     * owner is left to ViewModelProvider and its ViewModelStore, which call this only when no
     * stored instance exists.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom asks whether a TransferViewModel fits into modelClass. So the check
        // passes for TransferViewModel itself and also for any supertype: a request for
        // ViewModel::class.java also yields a TransferViewModel.
        if (modelClass.isAssignableFrom(TransferViewModel::class.java)) {
            // The cast is unchecked at runtime because of type erasure. It holds because the check
            // above proved that T is TransferViewModel or a supertype of it.
            @Suppress("UNCHECKED_CAST")
            return TransferViewModel(
                observeTransferUseCase = observeTransferUseCase,
                observeClipboardEventsUseCase = observeClipboardEventsUseCase,
                sendTransferUseCase = sendTransferUseCase,
                sendTextWithFallbackUseCase = sendTextWithFallbackUseCase,
                sendWebLinkUseCase = sendWebLinkUseCase,
                sendClipboardUseCase = sendClipboardUseCase,
                requestClipboardUseCase = requestClipboardUseCase,
                acceptIncomingTransferUseCase = acceptIncomingTransferUseCase,
                rejectIncomingTransferUseCase = rejectIncomingTransferUseCase,
                cancelTransferUseCase = cancelTransferUseCase,
                resumePendingIncomingTransferUseCase = resumePendingIncomingTransferUseCase
            ) as T
        }
        // Reached for any class that TransferViewModel cannot be assigned to, such as an unrelated
        // ViewModel subclass. The message includes the fully qualified class name.
        throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
    }
}
