/*
 * Immutable transfer snapshot plus text and web-link dialog flags and drafts; defaults mean both
 * dialogs closed, empty and idle.
 */
package com.brivaza.airpush.feature.transfer

import com.brivaza.airpush.core.model.TransferState

data class TransferUiState(
    val transferState: TransferState,
    val isTextDialogVisible: Boolean = false,
    val textDraft: String = "",
    val isSendingText: Boolean = false,
    val isWebLinkDialogVisible: Boolean = false,
    val webLinkDraft: String = "",
    val isSendingWebLink: Boolean = false
)
