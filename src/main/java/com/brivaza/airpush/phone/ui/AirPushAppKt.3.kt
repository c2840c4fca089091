package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.feature.cast.CastViewModel
import com.brivaza.airpush.feature.device.DeviceUiAction
import com.brivaza.airpush.feature.device.DeviceViewModel
import com.brivaza.airpush.feature.device.selectionKey
import com.brivaza.airpush.feature.home.HomeViewModel
import com.brivaza.airpush.feature.mine.AccountUiState
import com.brivaza.airpush.feature.mine.AppUpdateUiState
import com.brivaza.airpush.feature.mine.FleetUiState
import com.brivaza.airpush.feature.mine.PrivacyUiState
import com.brivaza.airpush.feature.mine.ShareUiState
import com.brivaza.airpush.feature.transfer.ReceiveRecordsUiState
import com.brivaza.airpush.feature.transfer.TransferViewModel

// This file holds part of the AirPushApp helpers: device picker handling, lifecycle
// cleanup for the picker, and state readers for the screen.
@Suppress("LongMethod")
private fun handleDeviceTargetSelected(
    deviceViewModel: DeviceViewModel,
    onUserConnectionRequested: (DeviceTarget) -> Unit,
    homeViewModel: HomeViewModel,
    transferViewModel: TransferViewModel,
    castViewModel: CastViewModel,
    beginTargetConnection: (DeviceTarget, Long?, Long?) -> Unit,
    devicePickerGeneration: MutableState<Long>,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>,
    onShareTargetSelected: (Long, DeviceTarget, Boolean) -> Unit,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
    target: DeviceTarget,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // The generation changes on every close or reopen, so readers of it can tell this picker
    // session from the earlier one.
    devicePickerGeneration.value += 1
    isDevicePickerVisible.value = false
    devicePickerShareRequestId.value = null
    devicePickerWifiSelectionRequestId.value = null
    // Once a target is chosen, both the scan and the paired classic device listing are stopped.
    deviceViewModel.onAction(DeviceUiAction.CancelScan)
    deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
    val deviceUiState = deviceViewModel.uiState.value
    // Reuse needs a live connection, a matching selection key, and either a blank deviceId on the
    // chosen target or an exact deviceId match. A blank id acts as "any device with this key".
    val connectedTarget = deviceUiState.connectionTarget?.takeIf { currentTarget ->
        deviceUiState.isConnected &&
            selectionKey(currentTarget) == selectionKey(target) &&
            (target.deviceId.isNullOrBlank() || currentTarget.deviceId == target.deviceId)
    }
    // When the chosen target is already the live connection, it is reused and no new connection
    // starts. The active-transfer and cast checks below are skipped, so nothing is parked as a
    // pending switch.
    if (connectedTarget != null) {
        onUserConnectionRequested(connectedTarget)
        shareRequestId?.let { onShareTargetSelected(it, connectedTarget, false) }
        homeViewModel.onBluetoothTargetSelected(connectedTarget, wifiSelectionRequestId)
        return
    }
    // Only AwaitingAcceptance, Preparing and Running count as active. Every other state allows an
    // immediate connection.
    val hasActiveTransfer = when (transferViewModel.uiState.value.transferState) {
        is TransferState.AwaitingAcceptance,
        is TransferState.Preparing,
        is TransferState.Running -> true

        else -> false
    }
    val hasActiveCast = castViewModel.uiState.value.isNowPlayingVisible
    // An active transfer or visible cast holds the chosen target and both request ids as a pending
    // switch instead of connecting now. The three pending values are always set together and
    // cleared together.
    if (hasActiveTransfer || hasActiveCast) {
        pendingSwitchTarget.value = target
        pendingSwitchShareRequestId.value = shareRequestId
        pendingSwitchWifiSelectionRequestId.value = wifiSelectionRequestId
    } else {
        beginTargetConnection(target, shareRequestId, wifiSelectionRequestId)
    }
}

@Suppress("LongMethod", "LongParameterList")
private fun handleShareSelectionCancelled(
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>,
    pendingSwitchShareRequestId: MutableState<Long?>,
    pendingSwitchWifiSelectionRequestId: MutableState<Long?>,
    devicePickerGeneration: MutableState<Long>,
    pendingSwitchTarget: MutableState<DeviceTarget?>,
    shareRequestId: Long?,
    wifiSelectionRequestId: Long?
) {
    // Only requests being replaced are cancelled. An id equal to the incoming one carries over and
    // stays open.
    if (isDevicePickerVisible.value) {
        if (devicePickerShareRequestId.value != shareRequestId) {
            devicePickerShareRequestId.value?.let(onShareSelectionCancelled)
        }
        if (devicePickerWifiSelectionRequestId.value != wifiSelectionRequestId) {
            homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId.value)
        }
    }
    if (pendingSwitchShareRequestId.value != shareRequestId) {
        pendingSwitchShareRequestId.value?.let(onShareSelectionCancelled)
    }
    if (pendingSwitchWifiSelectionRequestId.value != wifiSelectionRequestId) {
        homeViewModel.cancelWifiTargetSelection(pendingSwitchWifiSelectionRequestId.value)
    }
    // Reopening drops any pending switch. The picker then owns the incoming request ids.
    devicePickerGeneration.value += 1
    devicePickerShareRequestId.value = shareRequestId
    devicePickerWifiSelectionRequestId.value = wifiSelectionRequestId
    pendingSwitchTarget.value = null
    pendingSwitchShareRequestId.value = null
    pendingSwitchWifiSelectionRequestId.value = null
    // Scanning is cancelled only when the picker was hidden. If it is already visible, its scan
    // keeps running.
    if (!isDevicePickerVisible.value) {
        deviceViewModel.onAction(DeviceUiAction.CancelScan)
        isDevicePickerVisible.value = true
    }
}

internal fun getLatestOpenDevicePicker(
    latestOpenDevicePicker: State<(Long?, Long?) -> Unit>
): (Long?, Long?) -> Unit {
    // The State is read at call time, so a caller holding this getter still gets the newest
    // lambda.
    return latestOpenDevicePicker.value
}

@Composable
private fun observeDevicePickerLifecycle(
    lifecycleOwner: LifecycleOwner,
    shouldRetainDeviceSelectionOnStop: () -> Boolean,
    onShareSelectionCancelled: (Long) -> Unit,
    homeViewModel: HomeViewModel,
    deviceViewModel: DeviceViewModel,
    isDevicePickerVisible: MutableState<Boolean>,
    devicePickerShareRequestId: MutableState<Long?>,
    devicePickerGeneration: MutableState<Long>,
    devicePickerWifiSelectionRequestId: MutableState<Long?>
) {
    DisposableEffect(lifecycleOwner, deviceViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && isDevicePickerVisible.value) {
                // Retaining on stop leaves the picker open and keeps its share and Wi-Fi requests
                // pending.
                if (shouldRetainDeviceSelectionOnStop()) return@LifecycleEventObserver
                devicePickerShareRequestId.value?.let(onShareSelectionCancelled)
                devicePickerGeneration.value += 1
                homeViewModel.cancelWifiTargetSelection(devicePickerWifiSelectionRequestId.value)
                isDevicePickerVisible.value = false
                deviceViewModel.onAction(DeviceUiAction.CancelScan)
                deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Unlike ON_STOP, disposal closes the picker without cancelling its share or Wi-Fi
        // requests.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (isDevicePickerVisible.value) {
                devicePickerGeneration.value += 1
                deviceViewModel.onAction(DeviceUiAction.CancelScan)
                deviceViewModel.onAction(DeviceUiAction.CancelPairedClassicDevices)
                isDevicePickerVisible.value = false
            }
        }
    }
}

private fun getReceiveRecordsUiState(
    receiveRecordsUiState: State<ReceiveRecordsUiState>
) = receiveRecordsUiState.value

internal fun getAccountUiState(
    accountUiState: State<AccountUiState>
) = accountUiState.value

internal fun getPrivacyUiState(
    privacyUiState: State<PrivacyUiState>
) = privacyUiState.value

private fun getShareUiState(
    shareUiState: State<ShareUiState>
) = shareUiState.value

private fun getFleetUiState(
    fleetUiState: State<FleetUiState>
) = fleetUiState.value

private fun getAppUpdateUiState(
    appUpdateUiState: State<AppUpdateUiState>
) = appUpdateUiState.value

internal fun getOnHandwritingSent(
    onHandwritingSent: State<() -> Unit>
): () -> Unit {
    return onHandwritingSent.value
}

private fun getCurrentBackStackEntry(
    currentBackStackEntry: State<NavBackStackEntry?>
) = currentBackStackEntry.value
