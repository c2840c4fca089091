/*
 * One-shot events for the receive records screen: a failure code, files to share, or a finished
 * deletion.
 */
package com.brivaza.airpush.feature.transfer

import com.brivaza.airpush.core.model.ReceivedFile

sealed interface ReceiveRecordsUiEffect {
    data class ShowFailure(val errorCode: String) : ReceiveRecordsUiEffect
    data class Share(val records: List<ReceivedFile>) : ReceiveRecordsUiEffect
    data object Deleted : ReceiveRecordsUiEffect
}
