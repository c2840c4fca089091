/*
 * Collects the view model's UI effects through a collector built from the two callbacks.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel

internal class ReceiveRecordsEffectListener(
    private val receiveRecordsViewModel: ReceiveRecordsViewModel,
    private val onShareReceivedFiles: (List<ReceivedFile>) -> Unit,
    private val onHomeFailure: (String) -> Unit,
) {
    /**
     * Declared Nothing, so it never returns normally and ends only by cancellation or an
     * exception.
     */
    suspend operator fun invoke(): Nothing = receiveRecordsViewModel.uiEffect.collect(
        ReceiveRecordsEffectCollector(onShareReceivedFiles, onHomeFailure),
    )
}
