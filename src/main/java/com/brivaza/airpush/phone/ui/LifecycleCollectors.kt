/*
 * Starts one child coroutine per view-model flow so that each flow keeps updating MainActivity for
 * as long as the receiving scope is alive. Each flow uses collectLatest, so a handler that is
 * still running is cancelled when a newer value arrives. Some handlers post their work through
 * runOnUiThread, and others call the activity directly. The currentTarget field is shared:
 * incoming transfers and transfer view-model updates both write it, and role chrome is redrawn
 * after paired-target and current-target changes.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 在生命周期级协程中绑定各 ViewModel 状态流。
 */
fun CoroutineScope.startLifecycleCollectors(activity: MainActivity) {
    launch { activity.pairingViewModel.pairedTarget.collectLatest { activity.pairedTarget = it; activity.updateRoleChrome() } }
    launch { activity.appUpdateViewModel.state.collectLatest(activity::renderUpdateState) }
    // collectPrivacyState suspends for the life of this scope because it collects a combined flow.
    launch { activity.collectPrivacyState() }
    launch { activity.phoneHostViewModel.appSendPermissionState.collectLatest(activity::reportSendFacts) }
    launch { activity.phoneHostViewModel.uiState.collectLatest { state -> activity.runOnUiThread { activity.renderRuntimeState(state) } } }
    // A null report state means the report was cleared, so a fixed cleared message replaces the
    // status.
    launch { activity.senderReportViewModel.state.collectLatest { state -> activity.runOnUiThread { state?.let(activity::setStatus) ?: activity.setStatus(activity.getString(R.string.ui_report_cleared)) } } }
    launch { activity.transferViewModel.completedSaveRequest.collectLatest { request -> activity.publicSaveCoordinator.save(request) } }
    launch { activity.phoneHostViewModel.incomingTransfer.collectLatest { target -> activity.currentTarget = target } }
    // When the transfer target is null, the previous currentTarget is kept, which may be the one
    // set by the incoming-transfer collector, so it is not cleared.
    launch { activity.transferViewModel.currentTarget.collectLatest { current -> activity.currentTarget = current?.target ?: activity.currentTarget; activity.updateRoleChrome() } }
    launch { activity.transferViewModel.uiState.collectLatest { state -> activity.latestProgressTransfers = state.progressTransfers; activity.renderProgressPath() } }
    launch { activity.transferViewModel.receiptToast.collectLatest { event -> activity.runOnUiThread { activity.setStatus(event.withOpenFailureSuffix(activity)) } } }
    launch { activity.transferViewModel.messages.collectLatest { message -> activity.runOnUiThread { activity.showMessage(message) } } }
    // openReceivedUri switches to Main itself for its UI work, so there is no runOnUiThread here.
    launch { activity.transferViewModel.receivedTransferOpenEvents.collectLatest { event -> activity.openReceivedUri(event.uri, event.mime) } }
    launch { activity.transferViewModel.transferFailureMessages.collectLatest { message -> activity.runOnUiThread { activity.setStatus(message) } } }
    // Browser history and the history view model both feed updateHistoryList, so the list shows
    // whichever source emitted last; browser entries are converted first.
    launch { activity.browserViewModel.historyUiState.collectLatest { activity.runOnUiThread { activity.updateHistoryList(it.entries.map(SenderReceivedFile::toBrowserEntry)) } } }
    launch { activity.historyViewModel.state.collectLatest { state -> activity.runOnUiThread { activity.updateHistoryList(state.entries) } } }
    launch { activity.optionalAuthorizationViewModel.pendingAuthorization.collectLatest { pending -> activity.runOnUiThread { activity.renderPendingAuthorization(pending) } } }
    // isAutoRejected picks the timeout-rejected text; any other message shows the text for a
    // timeout that has a replacement request.
    launch { activity.optionalAuthorizationViewModel.transientMessages.collectLatest { message -> activity.setStatus(if (message.isAutoRejected) activity.getString(R.string.ui_auth_request_rejected_timeout) else activity.getString(R.string.ui_auth_request_timeout_has_replacement)) } }
}
