/*
 * Function object that passes the selected received-file records and the deleteFiles flag straight
 * to the view model's delete.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel

internal class ReceiveRecordsDeleteHandler(private val viewModel: ReceiveRecordsViewModel) : (List<ReceivedFile>, Boolean) -> Unit {
    override fun invoke(records: List<ReceivedFile>, deleteFiles: Boolean) {
        viewModel.delete(records, deleteFiles)
    }
}
