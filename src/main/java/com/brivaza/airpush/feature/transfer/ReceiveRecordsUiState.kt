/*
 * Receive records screen state: the listed files, loading and deleting flags, an optional error
 * code, and delete outcome tokens that start at 0.
 */
package com.brivaza.airpush.feature.transfer

import com.brivaza.airpush.core.model.ReceivedFile

data class ReceiveRecordsUiState(
    val records: List<ReceivedFile> = emptyList(),
    val isLoading: Boolean = false,
    val errorCode: String? = null,
    val isDeleting: Boolean = false,
    val deleteSuccessToken: Long = 0L,
    val deleteFailureToken: Long = 0L,
)
