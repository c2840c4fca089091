/*
 * Closed set of one-time effect values for the transfer feature; only ShowFailure and
 * ApplyRemoteClipboard carry data, an error code and clipboard text.
 */
package com.brivaza.airpush.feature.transfer

sealed interface TransferUiEffect {
    data object OpenFilePicker : TransferUiEffect
    data class ShowFailure(val errorCode: String) : TransferUiEffect
    data object TextSent : TransferUiEffect
    data object WebLinkSent : TransferUiEffect
    data object ClipboardSent : TransferUiEffect
    data object ClipboardRequested : TransferUiEffect
    data object ReadPhoneClipboard : TransferUiEffect
    data class ApplyRemoteClipboard(val text: String) : TransferUiEffect
}
