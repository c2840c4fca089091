/*
 * Enumerates the actions a transfer screen can emit as one sealed type, so a `when` over it can be
 * checked for exhaustiveness. Payload-free actions are data objects, while data classes carry
 * draft text, clipboard text, a send source or a transfer id.
 */
package com.brivaza.airpush.feature.transfer

import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferSource

sealed interface TransferUiAction {
    data object PickFile : TransferUiAction
    data object ShowTextDialog : TransferUiAction
    data object DismissTextDialog : TransferUiAction
    data class UpdateTextDraft(val text: String) : TransferUiAction
    data object SendTextDraft : TransferUiAction
    data object ShowWebLinkDialog : TransferUiAction
    data object DismissWebLinkDialog : TransferUiAction
    data class UpdateWebLinkDraft(val text: String) : TransferUiAction
    data object SendWebLinkDraft : TransferUiAction
    data object SendPhoneClipboard : TransferUiAction

    data object RequestAutoBoxClipboard : TransferUiAction
    data object ResumePendingIncoming : TransferUiAction
    data class PhoneClipboardLoaded(val text: String) : TransferUiAction

    data class Send(
        val source: TransferSource,
        val shareTarget: ShareTarget?,
    ) : TransferUiAction

    /**
     * Because `shareTarget` follows the defaulted `title` and has no default, a caller that omits
     * `title` must pass `shareTarget` by name, even when passing null.
     */
    data class SendWebLink(
        val url: String,
        val title: String? = null,
        val shareTarget: ShareTarget?,
    ) : TransferUiAction

    data class AcceptIncoming(val transferId: String) : TransferUiAction

    /**
     * `reasonCode` has no default, so every rejection must supply one.
     */
    data class RejectIncoming(
        val transferId: String,
        val reasonCode: String,
    ) : TransferUiAction

    data class Cancel(val transferId: String) : TransferUiAction
}
