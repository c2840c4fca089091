package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.feature.cast.CastUiState
import com.brivaza.airpush.feature.device.DeviceSettingsUiState
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceUiState
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.home.HomeUiState
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.MineUiState
import com.brivaza.airpush.feature.transfer.TransferUiState
import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator

private fun readStoragePermissionDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStoragePermissionDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevicePickerVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDevicePickerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDevicePickerGeneration(state: MutableState<Long>): Long = state.value

internal fun writeDevicePickerGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDevicePickerShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeDevicePickerShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readDevicePickerWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeDevicePickerWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writePendingSwitchShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writePendingSwitchWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readLastRequestedShareRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeLastRequestedShareRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readLastRequestedWifiSelectionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun writeLastRequestedWifiSelectionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readPendingSwitchTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writePendingSwitchTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

private fun readIdentityFailureTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writeIdentityFailureTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

private fun readIdentityFailureCode(state: MutableState<String?>): String? = state.value

internal fun writeIdentityFailureCode(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun readLastRequestedTarget(state: MutableState<DeviceTarget?>): DeviceTarget? = state.value

internal fun writeLastRequestedTarget(
    state: MutableState<DeviceTarget?>,
    target: DeviceTarget?
) {
    state.value = target
}

internal fun readTargetRequestGeneration(state: MutableState<Long>): Long = state.value

internal fun writeTargetRequestGeneration(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readFileTransferSheetVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFileTransferSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPhoneCastSheetVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writePhoneCastSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCastOnlineLinkDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCastOnlineLinkDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCastOnlineLinkDraft(state: MutableState<String>): String = state.value

private fun writeCastOnlineLinkDraft(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readEnableHotspotDialogVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeEnableHotspotDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readHomeUiState(state: State<HomeUiState>): HomeUiState = state.value

internal fun readDeviceUiState(state: State<DeviceUiState>): DeviceUiState = state.value

private fun readDeviceSettingsUiState(state: State<DeviceSettingsUiState>): DeviceSettingsUiState = state.value

private fun readMineUiState(state: State<MineUiState>): MineUiState = state.value

private fun readTransferUiState(state: State<TransferUiState>): TransferUiState = state.value

private fun readCastUiState(state: State<CastUiState>): CastUiState = state.value

/**
 * Starts a connection attempt to target. It closes the device picker, records the request, and
 * asks for Bluetooth permission. On the answer it either connects or cancels the pending share and
 * Wi-Fi selection.
 */
private fun handleBluetoothTargetRequest(
    deviceViewModel: DeviceViewModel,
    onBluetoothRequested: (String, Boolean, (PrivacyPermissionCoordinator.Outcome) -> Unit) -> Unit,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
    targetRequestGeneration: MutableState<Long>,
    lastRequestedTarget: MutableState<DeviceTarget?>,
    lastRequestedShareRequestId: MutableState<Long?>,
    lastRequestedWifiSelectionRequestId: MutableState<Long?>,
    lifecycleOwner: LifecycleOwner,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    homeViewModel: HomeViewModel,
    onShareSelectionCancelled: (Long) -> Unit,
    onShareTargetSelected: (Long, DeviceTarget, Boolean) -> Unit,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // The picker generation is bumped before the picker is hidden, so anything still tied to its
    // previous generation sees a mismatch. Scans are cancelled so they do not keep running behind
    // the closed picker.
    writeDevicePickerGeneration(devicePickerGeneration, readDevicePickerGeneration(devicePickerGeneration) + 1L)
    writeDevicePickerVisible(isDevicePickerVisible, false)
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    // Each call takes a fresh generation, which the callback below captures. Example: from 4 this
    // becomes 5 and the key is "target-5". A second request before the answer moves it to 6, so
    // the answer for 5 is ignored.
    writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
    val requestGeneration = readTargetRequestGeneration(targetRequestGeneration)
    // Stored so the callback can also check that no other target replaced this one in the
    // meantime.
    writeLastRequestedTarget(lastRequestedTarget, target)
    writeLastRequestedShareRequestId(lastRequestedShareRequestId, shareRequestId)
    writeLastRequestedWifiSelectionRequestId(lastRequestedWifiSelectionRequestId, wifiSelectionRequestId)
    // The second argument is true for every transport except classic Bluetooth.
    onBluetoothRequested(
        "target-$requestGeneration",
        target.transport != LinkTransport.BLUETOOTH_CLASSIC
    ) { outcome ->
        // 只处理仍是最新一次、且界面至少处于 STARTED 状态的请求结果。
        if (
            requestGeneration == readTargetRequestGeneration(targetRequestGeneration) &&
            readLastRequestedTarget(lastRequestedTarget) == target &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // Only GRANTED goes ahead. DENIED and any other outcome cancel the share request and
            // the Wi-Fi target selection.
            val permissionGranted = outcome == PrivacyPermissionCoordinator.Outcome.GRANTED
            if (permissionGranted) {
                onUserConnectionRequested(target)
                // The share step runs only when a share request id was given. The Wi-Fi selection
                // request id is passed on even when it is null.
                shareRequestId?.let { onShareTargetSelected(it, target, true) }
                homeViewModel.onBluetoothTargetSelected(target, wifiSelectionRequestId)
            } else {
                shareRequestId?.let(onShareSelectionCancelled)
                homeViewModel.cancelWifiTargetSelection(wifiSelectionRequestId)
            }
            // The device view model is told only of a definite GRANTED or DENIED answer. Any other
            // outcome leaves it untouched.
            if (
                outcome == PrivacyPermissionCoordinator.Outcome.GRANTED ||
                outcome == PrivacyPermissionCoordinator.Outcome.DENIED
            ) {
                deviceViewModel.onAction(
                    DeviceUiAction.ConnectPermissionResult(
                        outcome == PrivacyPermissionCoordinator.Outcome.GRANTED,
                        target
                    )
                )
            } else {
                // 结果既不是授予也不是拒绝时，就废弃这次尝试。
                writeTargetRequestGeneration(targetRequestGeneration, readTargetRequestGeneration(targetRequestGeneration) + 1L)
                // Clearing the target as well as bumping the generation means any later result for
                // this request fails the check above on both counts.
                writeLastRequestedTarget(lastRequestedTarget, null)
            }
        }
    }
}
