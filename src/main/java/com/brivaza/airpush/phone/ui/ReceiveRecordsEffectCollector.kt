/*
 * Routes each received-records UI effect to a callback. Share effects pass their records to the
 * share callback, and failures pass their error code to the failure callback.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.feature.transfer.ReceiveRecordsUiEffect
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveRecordsEffectCollector(
    private val onShareReceivedFiles: (List<ReceivedFile>) -> Unit,
    private val onHomeFailure: (String) -> Unit,
) : FlowCollector<ReceiveRecordsUiEffect> {
    override suspend fun emit(effect: ReceiveRecordsUiEffect) {
        when (effect) {
            is ReceiveRecordsUiEffect.Share -> onShareReceivedFiles(effect.records)
            // Deletion needs no UI response here.
            ReceiveRecordsUiEffect.Deleted -> Unit
            is ReceiveRecordsUiEffect.ShowFailure -> onHomeFailure(effect.errorCode)
        }
    }
}
