/*
 * Function object that passes the selected received-file records to the view model's share method.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel

internal class ReceiveRecordsShareHandler(private val viewModel: ReceiveRecordsViewModel) : (List<ReceivedFile>) -> Unit {
    override fun invoke(records: List<ReceivedFile>) {
        viewModel.share(records)
    }
}
