/*
 * Turns transfer, cast, touch and network-share ViewModel output into localized status text,
 * clipboard reads and writes, and host callbacks on the phone. State renderers remember what they
 * last handled and return early when it repeats. Effect renderers act on every call. An incoming
 * transfer offer first opens a disclosure dialog and then a Wi-Fi permission request.
 * pendingIncomingTransferConsentId ties those asynchronous callbacks to the offer that opened
 * them, so an agree or permission answer that arrives after the offer was cleared is ignored.
 * Accept, reject, cancel and clipboard results all go back to the TransferViewModel as actions.
 */
package com.brivaza.airpush.phone.effect

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.feature.cast.CastUiEffect
import com.brivaza.airpush.feature.cast.CastUiState
import com.brivaza.airpush.feature.networkshare.NetworkShareUiEffect
import com.brivaza.airpush.feature.networkshare.NetworkShareUiState
import com.brivaza.airpush.feature.touch.TouchUiEffect
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferUiEffect
import com.brivaza.airpush.feature.transfer.TransferUiState
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.R
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import com.brivaza.airpush.phone.host.StatusSink
import java.util.Locale

/**
 * Effect adapter for the phone's native transfer, cast, touch, and network-share
 * surfaces.  It renders ViewModel states and effects to localized status messages
 * and system services.
 */
class TransferCastEffectHandler(
    private val activity: Activity,
    private val transferViewModel: TransferViewModel,
    private val permissionCoordinator: PrivacyPermissionCoordinator,
    private val statusSink: StatusSink,
    private val pickTransferFile: () -> Unit,
    private val openCastMediaPicker: (String, String) -> Unit,
    private val openHotspotSettings: () -> Unit,
    private val showSensitiveDisclosureWithMessage: (Int, CharSequence, Int, () -> Unit, () -> Unit) -> Unit,
) {
    /**
     * Id of the offer whose consent dialog or permission request is open, or null. It is set only
     * in showIncomingTransferConsent. It is cleared on Idle, Preparing, Completed, Cancelled and
     * Failed states, on a granted permission, and on a matching reject.
     */
    private var pendingIncomingTransferConsentId: String? = null
    /**
     * Last transfer state handled, so an equal state emitted again does not repost the same
     * status.
     */
    private var lastRenderedTransferState: TransferState? = null
    /**
     * Recorded only for the equality check in renderCastState; no cast state produces any output.
     */
    private var lastRenderedCastUiState: CastUiState? = null
    /**
     * Status code of the last network-share state handled, so only changes in that code are acted
     * on.
     */
    private var lastNetworkShareStatusCode: String = ""

    fun renderTransferState(value: TransferState) {
        // A state equal to the previous one stops here, so two equal Running states post their
        // progress message only once.
        if (lastRenderedTransferState == value) return
        lastRenderedTransferState = value
        when (value) {
            // Clearing on Idle lets a later offer with the same id open its dialog again, instead
            // of being blocked by the guard in showIncomingTransferConsent.
            TransferState.Idle -> pendingIncomingTransferConsentId = null
            is TransferState.AwaitingAcceptance -> showIncomingTransferConsent(value)
            is TransferState.Preparing -> {
                // Leaving AwaitingAcceptance means the offer is settled, and clearing the id makes
                // any permission callback still in flight for it return without acting.
                pendingIncomingTransferConsentId = null
                statusSink.setStatus(activity.getString(
                    if (value.direction == TransferDirection.RECEIVE) R.string.transfer_preparing_receive
                    else R.string.transfer_preparing_send
                ))
            }
            is TransferState.Running -> {
                val total = value.totalBytes
                // A negative byte count is clamped to 0 before it is formatted or used in the
                // percentage.
                val completed = value.completedBytes.coerceAtLeast(0)
                // When the total is 0 or negative there is no percentage, and the strings without
                // a total show only the bytes done.
                val message = if (total > 0L) {
                    // Completed is capped at total, so the result never exceeds 100. Multiplying
                    // before dividing keeps integer precision: 512 of 2048 bytes gives 51200 /
                    // 2048 = 25.
                    val percent = ((completed.coerceAtMost(total) * 100L) / total).toInt()
                    activity.getString(
                        if (value.direction == TransferDirection.RECEIVE) R.string.transfer_running_receive
                        else R.string.transfer_running_send,
                        percent,
                        humanReceiveSize(completed),
                        humanReceiveSize(total)
                    )
                } else activity.getString(
                    if (value.direction == TransferDirection.RECEIVE) R.string.transfer_running_receive_without_total
                    else R.string.transfer_running_send_without_total,
                    humanReceiveSize(completed)
                )
                statusSink.setStatus(message)
            }
            is TransferState.Completed -> {
                pendingIncomingTransferConsentId = null
                // A receive reports how many files arrived; a send names only the first file, or
                // an empty name when the list is empty.
                statusSink.setStatus(
                    if (value.direction == TransferDirection.RECEIVE)
                        activity.getString(R.string.transfer_completed_receive, value.files.size)
                    else
                        activity.getString(
                            R.string.transfer_completed_send,
                            value.files.firstOrNull()?.name.orEmpty()
                        )
                )
            }
            is TransferState.Cancelled -> {
                pendingIncomingTransferConsentId = null
                statusSink.setStatus(activity.getString(R.string.transfer_cancelled))
            }
            is TransferState.Failed -> {
                pendingIncomingTransferConsentId = null
                statusSink.setStatus(activity.getString(R.string.transfer_failed))
            }
        }
    }

    fun renderTransferEffect(value: TransferUiEffect) {
        when (value) {
            TransferUiEffect.OpenFilePicker -> pickTransferFile()

            TransferUiEffect.ReadPhoneClipboard -> {
                // An absent clip, or one with zero items, yields an empty string; otherwise only
                // the first item is coerced to text.
                val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = manager.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(activity)
                    ?.toString()
                    .orEmpty()
                // The text, even when empty, is handed back to the ViewModel to decide what to
                // send.
                transferViewModel.onAction(TransferUiAction.PhoneClipboardLoaded(text))
            }

            is TransferUiEffect.ApplyRemoteClipboard -> {
                val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // This replaces whatever the phone clipboard held with plain text under the label
                // "AirPush".
                manager.setPrimaryClip(ClipData.newPlainText("AirPush", value.text))
                statusSink.setStatus(activity.getString(R.string.privacy_clipboard_applied))
            }

            TransferUiEffect.ClipboardSent -> statusSink.setStatus(
                activity.getString(R.string.transfer_clipboard_sent)
            )

            TransferUiEffect.ClipboardRequested -> statusSink.setStatus(
                activity.getString(R.string.transfer_clipboard_requested)
            )

            TransferUiEffect.TextSent -> statusSink.setStatus(
                activity.getString(R.string.transfer_text_sent)
            )

            TransferUiEffect.WebLinkSent -> statusSink.setStatus(
                activity.getString(R.string.ui_web_link_sent)
            )

            is TransferUiEffect.ShowFailure -> {
                Log.e(TAG_TRANSFER, "event=transfer_ui_failed error_code=${value.errorCode}")
                // Known error codes map to specific messages; any other code falls back to the
                // generic operation-failed text.
                val message = when (value.errorCode) {
                    "tls_required" -> R.string.transfer_tls_required
                    "clipboard_too_large" -> R.string.transfer_clipboard_too_large
                    "clipboard_empty" -> R.string.transfer_clipboard_empty
                    "control_link_unavailable" -> R.string.transfer_clipboard_link_unavailable
                    "clipboard_request_busy" -> R.string.transfer_clipboard_request_busy
                    "clipboard_unavailable" -> R.string.privacy_clipboard_pull_failed
                    "web_link_invalid" -> R.string.ui_web_link_invalid
                    else -> R.string.transfer_operation_failed
                }
                statusSink.setStatus(activity.getString(message))
            }
        }
    }

    fun renderCastState(value: CastUiState) {
        // An equal cast state returns early; a new one is only stored.
        if (lastRenderedCastUiState == value) return
        lastRenderedCastUiState = value
    }

    fun renderCastEffect(value: CastUiEffect) {
        when (value) {
            is CastUiEffect.OpenMediaPicker -> openCastMediaPicker(value.mediaKind, value.mimeType)
            is CastUiEffect.ShowFailure -> {
                Log.e(TAG_CAST, "event=cast_ui_failed error_code=${value.errorCode}")
                // Only file_not_found reaches the user; every other cast failure is just logged.
                if (value.errorCode == "file_not_found") {
                    statusSink.setStatus(activity.getString(R.string.cast_file_not_found))
                }
            }
        }
    }

    fun renderTouchEffect(value: TouchUiEffect) = when (value) {
        TouchUiEffect.HandwritingSent ->
            statusSink.setStatus(activity.getString(R.string.touch_handwriting_sent))

        is TouchUiEffect.ShowFailure -> {
            Log.e(TAG_TOUCH, "event=touch_ui_failed error_code=${value.errorCode}")
            // Any error code other than invalid_handwriting_document is shown as not connected.
            val message = if (value.errorCode == "invalid_handwriting_document") {
                R.string.touch_handwriting_invalid
            } else R.string.touch_not_connected
            statusSink.setStatus(activity.getString(message))
        }
    }

    fun renderNetworkShareState(value: NetworkShareUiState) {
        // Codes other than sharing and stopped are still recorded, so they count as a change but
        // show nothing.
        if (lastNetworkShareStatusCode == value.statusCode) return
        lastNetworkShareStatusCode = value.statusCode
        when (value.statusCode) {
            "sharing" -> statusSink.setStatus(activity.getString(R.string.ui_hotspot_sent))
            "stopped" -> statusSink.setStatus(activity.getString(R.string.ui_network_share_stopped))
        }
    }

    fun renderNetworkShareEffect(value: NetworkShareUiEffect) = when (value) {
        NetworkShareUiEffect.OpenSystemHotspotSettings -> openHotspotSettings()
        is NetworkShareUiEffect.ShowFailure -> {
            Log.e(TAG_NETWORK, "event=network_share_ui_failed error_code=${value.errorCode}")
            // Every network-share failure shows the same prompt, whatever its error code.
            statusSink.setStatus(activity.getString(R.string.ui_connect_bt_before_hotspot))
        }
    }

    /**
     * Reads the ViewModel's current state; it cancels only when that state is Preparing or
     * Running, and otherwise does nothing.
     */
    fun cancelActiveTransferIfAny() {
        activeRepositoryTransferId(
            transferViewModel.uiState.value.transferState
        )?.let { transferId ->
            transferViewModel.onAction(TransferUiAction.Cancel(transferId))
        }
    }

    private fun showIncomingTransferConsent(value: TransferState.AwaitingAcceptance) {
        // A differing AwaitingAcceptance with the same transferId does not open a second dialog
        // for one offer.
        if (pendingIncomingTransferConsentId == value.transferId) return
        pendingIncomingTransferConsentId = value.transferId
        // At most MAX_RECEIVE_DISCLOSURE_FILES names are listed. For example, with 11 files the
        // first 8 are bulleted and hidden = 3 is passed to the more-files string.
        val visible = value.files.take(MAX_RECEIVE_DISCLOSURE_FILES)
        val listed = visible.joinToString("\n") { "• ${it.name}" }.let { names ->
            val hidden = value.files.size - visible.size
            if (hidden > 0) activity.getString(R.string.privacy_receive_more_files, names, hidden) else names
        }
        val message = activity.getString(
            R.string.privacy_file_receive_message,
            value.files.size,
            humanReceiveSize(value.totalBytes),
            listed,
        )
        showSensitiveDisclosureWithMessage(
            R.string.privacy_file_receive_title,
            message,
            R.string.privacy_file_receive_agree,
            {
                // Tapping agree after the offer was cleared, for example after it moved to
                // Cancelled, starts no permission request.
                if (pendingIncomingTransferConsentId == value.transferId) {
                    // The request key embeds the transfer id as "incoming-<id>".
                    permissionCoordinator.request(
                        PrivacyPermissionCoordinator.Purpose.WIFI,
                        "incoming-${value.transferId}"
                    ) { outcome ->
                        if (pendingIncomingTransferConsentId != value.transferId) return@request
                        // Only a grant accepts the offer; denied, busy and cancelled outcomes each
                        // reject it with their own reason code.
                        when (outcome) {
                            PrivacyPermissionCoordinator.Outcome.GRANTED -> {
                                // The id is cleared before accepting, so the Preparing state that
                                // may follow finds nothing pending.
                                pendingIncomingTransferConsentId = null
                                transferViewModel.onAction(TransferUiAction.AcceptIncoming(value.transferId))
                            }
                            PrivacyPermissionCoordinator.Outcome.DENIED ->
                                rejectIncomingTransfer(value.transferId, "permission_denied")
                            PrivacyPermissionCoordinator.Outcome.BUSY ->
                                rejectIncomingTransfer(value.transferId, "busy")
                            PrivacyPermissionCoordinator.Outcome.CANCELLED ->
                                rejectIncomingTransfer(value.transferId, "cancelled")
                        }
                    }
                }
            },
            { rejectIncomingTransfer(value.transferId, "user_rejected") },
        )
    }

    private fun rejectIncomingTransfer(transferId: String, reasonCode: String) {
        // The id is cleared only when it matches, so a late reject of an old offer does not wipe a
        // newer pending one. The reject action and the status message are still sent either way.
        if (pendingIncomingTransferConsentId == transferId) pendingIncomingTransferConsentId = null
        transferViewModel.onAction(TransferUiAction.RejectIncoming(transferId, reasonCode))
        statusSink.setStatus(activity.getString(R.string.privacy_file_receive_rejected))
    }

    /**
     * Only Preparing and Running have a transfer for cancelActiveTransferIfAny to cancel.
     */
    private fun activeRepositoryTransferId(value: TransferState): String? = when (value) {
        is TransferState.Preparing -> value.transferId
        is TransferState.Running -> value.transferId
        else -> null
    }

    /**
     * Binary units with one decimal place; Locale.US keeps a dot as the decimal separator. For
     * example, 1536 gives "1.5 KB", and 1023 stays "1023 B".
     */
    private fun humanReceiveSize(bytes: Long): String =
        if (bytes >= 1073741824L) String.format(Locale.US, "%.1f GB", bytes / 1.073741824E9) else
            if (bytes >= 1048576L) String.format(Locale.US, "%.1f MB", bytes / 1.048576E6) else
                if (bytes >= 1024L) String.format(Locale.US, "%.1f KB", bytes / 1024.0) else "$bytes B"

    companion object {
        private const val TAG_TRANSFER = "AirPushTransferUi"
        private const val TAG_CAST = "AirPushCastUi"
        private const val TAG_TOUCH = "AirPushTouchUi"
        private const val TAG_NETWORK = "AirPushNetworkShareUi"
        /**
         * Upper bound on file names listed in the incoming-transfer disclosure; the rest are
         * summarized as a count.
         */
        private const val MAX_RECEIVE_DISCLOSURE_FILES = 8
    }
}
