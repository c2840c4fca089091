/*
 * Records each received file through the received-files repository in order; a failed Result is
 * logged with the file's display name and the loop goes on, so only exceptions thrown by record
 * reach the caller.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ReceivedFile

internal class SaveReceivedRecordsOperation(
    private val records: List<ReceivedFile>,
    private val repository: DeviceLinkTransferRepository,
    private val transferId: String
) {
    suspend operator fun invoke() {
        records.forEach { record ->
            repository.receivedFilesRepository.record(record).onFailure { error ->
                Log.w("AirPushTransfer", "event=received_record_save_failed trace_id=$transferId file=${record.displayName} reason=${error.javaClass.simpleName}")
            }
        }
    }
}
