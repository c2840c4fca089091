package com.brivaza.airpush.phone.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.selectionKey
import com.brivaza.airpush.feature.device.toConnectionTarget
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AppUpdateViewModel
import com.brivaza.airpush.feature.transfer.FileTransferSheetDestination
import com.brivaza.airpush.feature.transfer.HandwritingUiState
import com.brivaza.airpush.feature.transfer.ReceiveRecordsScreen
import com.brivaza.airpush.feature.transfer.ReceiveRecordsUiState
import com.brivaza.airpush.feature.transfer.ReceiveRecordsViewModel
import com.brivaza.airpush.feature.transfer.TransferUiAction
import com.brivaza.airpush.feature.transfer.TransferViewModel
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator

// Callbacks of AirPushApp for the receive-records destination, the device picker, the device switch,
// the identity retry, the storage permission prompt, the app update and the file transfer sheet.
// Members used here that are declared elsewhere:
// fun MutableState<Boolean>.setStoragePermissionDialogVisible(z: Boolean)
// fun MutableState<Boolean>.setDevicePickerVisible(z: Boolean)
// fun MutableState<Long>.getDevicePickerGeneration(): Long
// fun MutableState<Long>.setDevicePickerGeneration(l: Long)
// fun MutableState<Long?>.setPendingSwitchShareRequestId(l: Long?)
// fun MutableState<Long?>.setPendingSwitchWifiSelectionRequestId(l: Long?)
// fun MutableState<DeviceTarget?>.getPendingSwitchTarget(): DeviceTarget?
// fun MutableState<DeviceTarget?>.setPendingSwitchTarget(target: DeviceTarget?)
// fun MutableState<DeviceTarget?>.setIdentityFailureTarget(target: DeviceTarget?)
// fun MutableState<String?>.setIdentityFailureCode(s: String?)
// fun MutableState<Boolean>.setFileTransferSheetVisible(z: Boolean)
// fun State<ReceiveRecordsUiState>.getReceiveRecordsUiState(): ReceiveRecordsUiState
// fun State<AccountUiState>.getAccountUiState(): AccountUiState
// fun NavHostController.navigateSecondary(route: String)
private const val HANDWRITING_ROUTE = "handwriting"

private const val RECEIVE_RECORDS_ROUTE = "receive_records"

@Composable
private fun receiveRecordsDestination(
    navController: NavHostController,
    onOpenReceivedFile: (ReceivedFile) -> Unit,
    receiveRecordsViewModel: ReceiveRecordsViewModel,
    receiveRecordsUiState: State<ReceiveRecordsUiState>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    ReceiveRecordsScreen(
        records = receiveRecordsUiState.getReceiveRecordsUiState().records,
        deleteSuccessToken = receiveRecordsUiState.getReceiveRecordsUiState().deleteSuccessToken,
        deleteFailureToken = receiveRecordsUiState.getReceiveRecordsUiState().deleteFailureToken,
        onBack = { navController.popBackStack() },
        onOpenRecord = onOpenReceivedFile,
        onRefreshRecords = receiveRecordsViewModel::refreshRecords,
        onConfirmDeleteRecords = receiveRecordsViewModel::deleteRecords,
        modifier = Modifier.fillMaxSize(),
    )
}

private fun State<HandwritingUiState>.getHandwritingUiState(): HandwritingUiState = value

/**
 * Runs only for the picker instance that is still current. It bumps the generation so any callback
 * still held by the closing picker fails its generation check and does nothing.
 */
private fun onDevicePickerDismissed(
    pickerGeneration: Long,
    shareRequestId: Long?,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    wifiSelectionRequestId: Long?,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
) {
    // A mismatch means this picker was already dismissed or replaced, so a repeated or late
    // dismiss has no effect.
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    // The share cancel callback runs only when a share request id is present.
    shareRequestId?.let(onShareSelectionCancelled)
    devicePickerGeneration.setDevicePickerGeneration(devicePickerGeneration.getDevicePickerGeneration() + 1)
    // This is called even when the id is null.
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    isDevicePickerVisible.setDevicePickerVisible(false)
    // Both the nearby scan and the paired-device load are stopped, so neither keeps running after
    // the picker closes.
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
}

/**
 * Each picker action below runs only while its captured generation equals the current one.
 */
private fun onScanNearbyRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    targetAddress: String?,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        // The scan is bounded by DEVICE_PICKER_SCAN_TIMEOUT_MILLIS. The optional address is passed
        // through unchanged.
        deviceViewModel.onAction(DeviceUiAction.ScanNearby(
            DEVICE_PICKER_SCAN_TIMEOUT_MILLIS,
            targetAddress,
        ))
    }
}

private fun onCancelScanRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
    }
}

private fun onLoadPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.LoadPairedClassicDevices)
    }
}

private fun onCancelPairedRequested(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() == pickerGeneration) {
        deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    }
}

/**
 * Connects to the entry held in the current paired list, not the passed target. The two are
 * matched by selectionKey. If the device is no longer listed, nothing happens.
 */
private fun onPairedTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    deviceViewModel.uiState.value.pairedClassicDevices
        .firstOrNull { selectionKey(it) == selectionKey(target) }
        ?.let { pairedTarget ->
            requestTargetConnection(pairedTarget, shareRequestId, wifiSelectionRequestId)
        }
}

private fun onSavedTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    // Only the first history record is checked. It must match the target on both selectionKey and
    // deviceId, so a record for the same key with a different deviceId is not used.
    val savedTarget = deviceViewModel.uiState.value.deviceHistory
        .firstOrNull()
        ?.toConnectionTarget()
        ?.takeIf { record ->
            selectionKey(record) == selectionKey(target) &&
                record.deviceId == target.deviceId
        }
    savedTarget?.let { record ->
        requestTargetConnection(record, shareRequestId, wifiSelectionRequestId)
    }
}

private fun onNearbyTargetSelected(
    pickerGeneration: Long,
    deviceViewModel: DeviceViewModel,
    devicePickerGeneration: MutableState<Long>,
    requestTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    target: DeviceTarget,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration) return
    val currentState = deviceViewModel.uiState.value
    // Connects to the matching entry from the current nearby list. If the device has dropped out
    // of the list, the selection is ignored.
    val nearbyTarget = currentState.nearbyDevices.firstOrNull {
        selectionKey(it) == selectionKey(target)
    }
    if (nearbyTarget != null) {
        requestTargetConnection(nearbyTarget, shareRequestId, wifiSelectionRequestId)
    }
}

/**
 * Acts only if the generation is current and the target equals the pending switch target. A stale
 * or repeated confirm therefore cannot start a second connection.
 */
private fun onPendingSwitchConfirmed(
    pickerGeneration: Long,
    target: DeviceTarget,
    beginTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration ||
        pendingSwitchTarget.getPendingSwitchTarget() != target
    ) {
        return
    }
    // Pending switch state is cleared before the connection begins.
    pendingSwitchTarget.setPendingSwitchTarget(null)
    pendingSwitchShareRequestId.setPendingSwitchShareRequestId(null)
    pendingSwitchWifiSelectionRequestId.setPendingSwitchWifiSelectionRequestId(null)
    beginTargetConnection(
        target,
        shareRequestId,
        wifiSelectionRequestId,
    )
}

/**
 * Uses the same guard as the confirm handler. On cancel, the share request and the Wi-Fi selection
 * are both cancelled before the pending switch state is cleared.
 */
private fun onPendingSwitchCancelled(
    pickerGeneration: Long,
    target: DeviceTarget,
    shareRequestId: Long?,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    wifiSelectionRequestId: Long?,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
) {
    if (devicePickerGeneration.getDevicePickerGeneration() != pickerGeneration ||
        pendingSwitchTarget.getPendingSwitchTarget() != target
    ) {
        return
    }
    shareRequestId?.let(onShareSelectionCancelled)
    homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
    pendingSwitchTarget.setPendingSwitchTarget(null)
    pendingSwitchShareRequestId.setPendingSwitchShareRequestId(null)
    pendingSwitchWifiSelectionRequestId.setPendingSwitchWifiSelectionRequestId(null)
}

private fun onIdentityRetry(
    beginTargetConnection: (
        target: DeviceTarget,
        shareRequestId: Long?,
        wifiSelectionRequestId: Long?,
    ) -> Unit,
    isLegacyIdentity: Boolean,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?,
    identityFailureTarget: MutableState<DeviceTarget?>,
    identityFailureCode: MutableState<String?>,
) {
    // The identity failure state is cleared first, so the failure prompt goes away before the
    // retry starts.
    identityFailureTarget.setIdentityFailureTarget(null)
    identityFailureCode.setIdentityFailureCode(null)
    beginTargetConnection(
        if (isLegacyIdentity) {
            target.copy(legacyIdentity = true)
        } else {
            target.copy(deviceId = null, legacyIdentity = false)
        },
        shareRequestId,
        wifiSelectionRequestId,
    )
}

private fun onStoragePermissionRequestedAction(
    onStoragePermissionRequested: (String, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
    homeViewModel: HomeViewModel,
) {
    // The dialog is hidden before the system request is made.
    isStoragePermissionDialogVisible.setStoragePermissionDialogVisible(false)
    onStoragePermissionRequested("home-storage") { outcome ->
        when (outcome) {
            PrivacyPermissionCoordinator.Outcome.GRANTED ->
                homeViewModel.onStoragePermissionResult(granted = true)
            PrivacyPermissionCoordinator.Outcome.DENIED ->
                homeViewModel.onStoragePermissionResult(granted = false)
            // CANCELLED and BUSY are both reported as an abort, not as a denial. isBusy tells the
            // two apart.
            PrivacyPermissionCoordinator.Outcome.CANCELLED,
            PrivacyPermissionCoordinator.Outcome.BUSY ->
                homeViewModel.onStoragePermissionAborted(
                    isBusy = outcome == PrivacyPermissionCoordinator.Outcome.BUSY,
                )
        }
    }
}

/**
 * Dismissing the dialog is reported as a denial.
 */
private fun onStoragePermissionDismissed(
    homeViewModel: HomeViewModel,
    isStoragePermissionDialogVisible: MutableState<Boolean>,
) {
    isStoragePermissionDialogVisible.setStoragePermissionDialogVisible(false)
    homeViewModel.onStoragePermissionResult(granted = false)
}

private fun onAppUpdateNavigate(
    appUpdateViewModel: AppUpdateViewModel,
    navController: NavHostController,
    accountUiState: State<AccountUiState>,
) {
    // The startup prompt is dismissed first. The download starts whether or not there is a session
    // to navigate with.
    appUpdateViewModel.dismissStartupPrompt()
    // The update screen is opened only when an account session exists.
    if (accountUiState.getAccountUiState().session != null) {
        navController.navigate("app_update")
    }
    appUpdateViewModel.startDownload()
}

private fun onFileTransferDestinationSelected(
    onTransferFileSelected: () -> Unit,
    transferViewModel: TransferViewModel,
    navController: NavHostController,
    isFileTransferSheetVisible: MutableState<Boolean>,
    destination: FileTransferSheetDestination,
) {
    // The sheet is closed before the chosen destination opens.
    isFileTransferSheetVisible.setFileTransferSheetVisible(false)
    when (destination) {
        FileTransferSheetDestination.FILES -> onTransferFileSelected()
        FileTransferSheetDestination.TEXT -> transferViewModel.onAction(TransferUiAction.ShowTextDialog)
        // Handwriting opens through navigateSecondary, while receive records uses plain navigate.
        FileTransferSheetDestination.HANDWRITING -> navController.navigateSecondary(HANDWRITING_ROUTE)
        FileTransferSheetDestination.RECEIVE_RECORDS -> navController.navigate(RECEIVE_RECORDS_ROUTE)
    }
}

/**
 * 10_000 ms is 10 seconds per nearby scan.
 */
private const val DEVICE_PICKER_SCAN_TIMEOUT_MILLIS = 10_000L
