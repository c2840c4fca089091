/*
 * Backs the device screen by merging four observed streams (connection, selected device, nearby
 * devices and history) into one DeviceUiState, and by turning each DeviceUiAction into use-case
 * calls, state copies and one-shot effects. Nearby scans and paired-device loads go through a
 * permission round trip: an action stores a request stamped with a generation counter, the UI
 * answers with a result carrying that generation, and only a matching answer launches the work.
 * Cancelling bumps the counter, so late answers and results from older requests are dropped.
 * Effects go through a SharedFlow with tryEmit, while state changes are copies written to one
 * StateFlow.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.DisconnectReason
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.CancelScanNearbyUseCase
import com.brivaza.airpush.domain.ClearDeviceHistoryUseCase
import com.brivaza.airpush.domain.ConnectDeviceUseCase
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.LoadAccountBoundDevicesUseCase
import com.brivaza.airpush.domain.LoadPairedClassicDevicesUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ObserveNearbyDevicesUseCase
import com.brivaza.airpush.domain.ObserveSelectedDeviceUseCase
import com.brivaza.airpush.domain.RefreshDeviceUseCase
import com.brivaza.airpush.domain.RemoveDeviceHistoryUseCase
import com.brivaza.airpush.domain.ScanNearbyDevicesUseCase
import com.brivaza.airpush.domain.UnbindAccountDeviceUseCase

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/**
 * The four observe use cases are plain constructor parameters because they are used only once, in
 * init; every other use case is kept for calls made from actions.
 */
class DeviceViewModel(
    observeConnectionUseCase: ObserveConnectionUseCase,
    observeSelectedDeviceUseCase: ObserveSelectedDeviceUseCase,
    observeNearbyDevicesUseCase: ObserveNearbyDevicesUseCase,
    observeDeviceHistoryUseCase: ObserveDeviceHistoryUseCase,
    private val connectDeviceUseCase: ConnectDeviceUseCase,
    private val refreshDeviceUseCase: RefreshDeviceUseCase,
    private val disconnectDeviceUseCase: DisconnectDeviceUseCase,
    private val scanNearbyDevicesUseCase: ScanNearbyDevicesUseCase,
    private val loadPairedClassicDevicesUseCase: LoadPairedClassicDevicesUseCase,
    private val cancelScanNearbyUseCase: CancelScanNearbyUseCase,
    private val removeDeviceHistoryUseCase: RemoveDeviceHistoryUseCase,
    private val clearDeviceHistoryUseCase: ClearDeviceHistoryUseCase,
    private val loadAccountBoundDevicesUseCase: LoadAccountBoundDevicesUseCase,
    private val unbindAccountDeviceUseCase: UnbindAccountDeviceUseCase
) : ViewModel() {
    /**
     * Every field starts empty, false or null, and later code only ever replaces the whole value
     * with a copy, so readers of uiState never see a half-updated state.
     */
    private val mutableUiState = MutableStateFlow(
        DeviceUiState(
            deviceName = "",
            isConnected = false,
            isConnecting = false,
            isIdentityConfirming = false,
            connectionTarget = null,
            selectedDevice = null,
            nearbyDevices = emptyList(),
            deviceHistory = emptyList(),
            isScanning = false,
            scanPermissionRequest = null,
            scanFailureCode = null,
            pairedClassicDevices = emptyList(),
            isLoadingPairedClassicDevices = false,
            pairedDevicesPermissionGeneration = null,
            pairedDevicesFailureCode = null,
            accountBoundDevices = emptyList(),
            isLoadingAccountDevices = false,
            unboundAccountDeviceId = null,
            isUnbindingAccountDevice = false,
            failureCode = null
        )
    )
    val uiState: StateFlow<DeviceUiState> = mutableUiState.asStateFlow()
    /**
     * No replay, so an effect emitted while nothing collects is lost; with a collector, tryEmit
     * succeeds while fewer than 8 effects wait for it and returns false, dropping the effect, once
     * the buffer is full.
     */
    private val mutableUiEffect = MutableSharedFlow<DeviceUiEffect>(extraBufferCapacity = 8)
    val uiEffect: SharedFlow<DeviceUiEffect> = mutableUiEffect.asSharedFlow()
    /**
     * Written on every combined emission in init and read later by Refresh and
     * clearLocalDeviceHistory, which act on the last seen state instead of waiting for a new one.
     */
    internal var currentConnectionState: ConnectionState = ConnectionState.Disconnected
    /**
     * Address the automatic refresh already ran for; reset to null whenever the state is not
     * Connected, so reconnecting to the same address refreshes again.
     */
    private var lastRefreshedAddress: String? = null
    /**
     * True from ScanNearby until the matching permission answer or a cancel; while true,
     * updateConnectionState shows no nearby devices.
     */
    private var hasPendingScanPermission = false
    /**
     * Raised by each cancelScan and stamped on each permission request. For example, a request
     * made at 3 followed by a cancel leaves the counter at 4, so a permission answer or scan
     * result carrying 3 is ignored.
     */
    private var scanRequestGeneration = 0L
    private var scanJob: Job? = null
    /**
     * Target of the pending or running scan, used only to ignore a repeated ScanNearby for the
     * same target.
     */
    private var scanTargetAddress: String? = null
    /**
     * Same role as scanRequestGeneration, but for paired-device loads; cancelPairedClassicDevices
     * raises it.
     */
    private var pairedDevicesRequestGeneration = 0L
    private var pairedDevicesJob: Job? = null

    /**
     * Collects for the life of viewModelScope; nothing else starts or stops this collection.
     */
    init {
        viewModelScope.launch {
            // combine waits until all four flows have emitted once, then reruns the lambda with
            // the latest value of each whenever any of them emits. The refresh suspends inside the
            // lambda, so later values are handled after it returns.
            combine(
                observeConnectionUseCase(),
                observeSelectedDeviceUseCase(),
                observeNearbyDevicesUseCase(),
                observeDeviceHistoryUseCase()
            ) { connectionState, selectedDevice, nearbyDevices, deviceHistory ->
                currentConnectionState = connectionState
                // The state is written before the refresh call, so the screen already shows the
                // connection while the refresh runs.
                updateConnectionState(connectionState, selectedDevice, nearbyDevices, deviceHistory)
                // Refresh once per newly connected address.
                refreshConnectedDevice(connectionState, shouldForce = false)
            }
                .collect()
        }
    }

    /**
     * Branches that only touch state or effects finish before returning; branches that call a
     * suspending use case launch into viewModelScope and return at once.
     */
    fun onAction(action: DeviceUiAction) {
        when (action) {
            is DeviceUiAction.Open -> {
                // Navigation is emitted first; opening the unbind screen also starts a load of the
                // account-bound devices it lists.
                mutableUiEffect.tryEmit(DeviceUiEffect.Navigate(action.destination))
                if (action.destination == DeviceDestination.UNBIND_DEVICE) { viewModelScope.launch { loadAccountBoundDevices() }
                }
            }

            DeviceUiAction.OpenDevicePicker -> mutableUiEffect.tryEmit(DeviceUiEffect.ShowDevicePicker)
            // Also serves as reset: it clears the nearby list and any scan failure even when no
            // scan is running.
            DeviceUiAction.CancelScan -> cancelScan()

            is DeviceUiAction.ScanNearby -> {
                // A repeat request for the same target is ignored while a permission answer is
                // pending or the scan job is active. The address match ignores case, and two null
                // targets count as equal.
                if ((hasPendingScanPermission || scanJob?.isActive == true) &&
                    scanTargetAddress.equals(action.targetAddress, ignoreCase = true)
                ) {
                    return
                }
                // Cancelling first raises the generation, so the new request carries a fresh
                // value. For example, 0 becomes 1, and an answer still in flight for 0 no longer
                // matches.
                cancelScan()
                scanTargetAddress = action.targetAddress
                // Set before the state write, so an updateConnectionState that runs next already
                // hides nearby devices.
                hasPendingScanPermission = true
                // isScanning turns true while permission is still being asked; the UI reads
                // scanPermissionRequest to start that prompt.
                mutableUiState.value = mutableUiState.value.copy(
                    isScanning = true,
                    scanPermissionRequest = DeviceScanPermissionRequest(
                        durationMillis = action.durationMillis,
                        requestGeneration = scanRequestGeneration,
                        targetAddress = action.targetAddress
                    )
                )
            }

            is DeviceUiAction.ScanPermissionCancelled -> {
                // An answer is acted on only if a request is stored and pending, and the action,
                // the counter and the stored request all carry the same generation.
                val request = mutableUiState.value.scanPermissionRequest ?: return
                if (!hasPendingScanPermission ||
                    action.requestGeneration != scanRequestGeneration ||
                    request.requestGeneration != action.requestGeneration
                ) return
                cancelScan()
            }

            is DeviceUiAction.ScanPermissionResult -> {
                // Same three-way generation check as for a cancelled prompt, so an answer for an
                // older or cancelled request changes nothing.
                val request = mutableUiState.value.scanPermissionRequest ?: return
                if (!hasPendingScanPermission ||
                    action.requestGeneration != scanRequestGeneration ||
                    request.requestGeneration != action.requestGeneration
                ) return
                // The target comes from the stored request rather than the action, while
                // durationMillis is taken from the action.
                val targetAddress = request.targetAddress
                hasPendingScanPermission = false
                // Clearing the request before launching keeps the UI from prompting again for the
                // same generation.
                mutableUiState.value = mutableUiState.value.copy(scanPermissionRequest = null)
                if (action.isGranted) {
                    // The job is stored so cancelScan can stop it; scanNearby checks the
                    // generation again after launching and after the use case returns.
                    scanJob = viewModelScope.launch {
                        scanNearby(
                            action.durationMillis,
                            action.requestGeneration,
                            targetAddress
                        )
                    }
                } else {
                    // A denial ends the pending scan through the scan failure path: isScanning is
                    // reset and a failure effect is shown.
                    reportScanFailure(BLUETOOTH_PERMISSION_DENIED)
                }
            }

            // A second request while one is loading is ignored. Otherwise the cancel raises the
            // counter, and that new value is published as the generation the permission prompt
            // must answer with.
            DeviceUiAction.LoadPairedClassicDevices -> {
                if (mutableUiState.value.isLoadingPairedClassicDevices) return
                cancelPairedClassicDevices()
                mutableUiState.value = mutableUiState.value.copy(
                    isLoadingPairedClassicDevices = true,
                    pairedDevicesPermissionGeneration = pairedDevicesRequestGeneration
                )
            }
            DeviceUiAction.CancelPairedClassicDevices -> cancelPairedClassicDevices()
            // Closing the picker stops both the nearby scan and the paired-device load it started.
            is DeviceUiAction.SwitchDiscoveryClosed -> {
                cancelScan()
                cancelPairedClassicDevices()
            }
            is DeviceUiAction.PairedDevicesPermissionCancelled -> {
                // Only the prompt for the current generation can cancel the load; an older
                // prompt's cancel is ignored.
                if (mutableUiState.value.pairedDevicesPermissionGeneration ==
                    action.requestGeneration
                ) {
                    cancelPairedClassicDevices()
                }
            }
            is DeviceUiAction.PairedDevicesPermissionResult -> {
                // Both the published generation and the counter must match, so an answer arriving
                // after any cancel is dropped.
                if (mutableUiState.value.pairedDevicesPermissionGeneration !=
                    action.requestGeneration ||
                    pairedDevicesRequestGeneration != action.requestGeneration
                ) return
                // Clearing the generation stops the UI from prompting again;
                // isLoadingPairedClassicDevices stays true until the launched load finishes.
                mutableUiState.value = mutableUiState.value.copy(
                    pairedDevicesPermissionGeneration = null
                )
                if (action.isGranted) {
                    pairedDevicesJob = viewModelScope.launch {
                        loadPairedClassicDevices(action.requestGeneration)
                    }
                } else {
                    // A denied permission ends the load with a failure code but emits no effect,
                    // unlike a denied scan.
                    mutableUiState.value = mutableUiState.value.copy(
                        isLoadingPairedClassicDevices = false,
                        pairedDevicesFailureCode = BLUETOOTH_PERMISSION_DENIED
                    )
                }
            }

            is DeviceUiAction.ConnectRequested ->
                mutableUiEffect.tryEmit(DeviceUiEffect.RequestBluetoothConnection(action.target))

            is DeviceUiAction.ConnectPermissionResult -> {
                // A granted permission launches the connect; a denial sets failureCode and emits a
                // failure effect without calling the use case.
                if (action.isGranted) viewModelScope.launch { connect(action.target) } else emitFailure(
                    BLUETOOTH_PERMISSION_DENIED
                )
            }

            is DeviceUiAction.RemoveHistory -> viewModelScope.launch { removeHistory(action.address) }
            // No guard against overlapping loads: each call runs to completion, and the one that
            // finishes last writes the list.
            DeviceUiAction.LoadAccountBoundDevices -> viewModelScope.launch { loadAccountBoundDevices() }
            is DeviceUiAction.UnbindAccountDevice -> viewModelScope.launch { unbindAccountDevice(action.deviceId) }
            // Lets the UI reset unboundAccountDeviceId after it has reacted to a finished unbind.
            DeviceUiAction.AcknowledgeAccountDeviceUnbound ->
                mutableUiState.value = mutableUiState.value.copy(unboundAccountDeviceId = null)
            DeviceUiAction.ClearHistory -> viewModelScope.launch {
                // A fresh trace id per clear; the Boolean result is not used on this path.
                clearLocalDeviceHistory("device-history-clear-${UUID.randomUUID()}")
            }
            // Uses the cached connection state and forces the refresh even when this address was
            // already refreshed. When not connected, it only resets lastRefreshedAddress.
            DeviceUiAction.Refresh -> viewModelScope.launch {
                refreshConnectedDevice(currentConnectionState, shouldForce = true)
            }
            DeviceUiAction.DisconnectConfirmed -> viewModelScope.launch { disconnect() }
            // Opening either settings screen is left to the UI as an effect; no state changes.
            DeviceUiAction.OpenBluetoothSettings ->
                mutableUiEffect.tryEmit(DeviceUiEffect.OpenBluetoothSettings)
            DeviceUiAction.OpenWifiSettings -> mutableUiEffect.tryEmit(DeviceUiEffect.OpenWifiSettings)
        }
    }

    /**
     * The device scene is active between resume and stop. Leaving it stops Bluetooth discovery, so
     * no scan or paired-device load keeps running while the app is not in front.
     */
    fun onSceneActiveChanged(isActive: Boolean) {
        // Only the move to inactive does anything; becoming active does not restart a scan or
        // load.
        if (isActive) return
        cancelScan()
        cancelPairedClassicDevices()
    }

    /**
     * Raises the generation before anything else, so a scan coroutine that resumes later fails its
     * generation check and writes nothing.
     */
    private fun cancelScan() {
        scanRequestGeneration += 1
        hasPendingScanPermission = false
        scanJob?.cancel()
        scanJob = null
        scanTargetAddress = null
        // Called even when no scan is pending or running.
        cancelScanNearbyUseCase()
        // Clears the request and the failure code along with the list, so the UI drops both the
        // prompt and any error banner.
        mutableUiState.value =
            mutableUiState.value.copy(
                nearbyDevices = emptyList(),
                isScanning = false,
                scanPermissionRequest = null,
                scanFailureCode = null
            )
    }

    /**
     * Counterpart of cancelScan for paired devices: it raises the generation, cancels the job and
     * empties the list, the pending generation and the failure code.
     */
    private fun cancelPairedClassicDevices() {
        pairedDevicesRequestGeneration += 1
        pairedDevicesJob?.cancel()
        pairedDevicesJob = null
        mutableUiState.value = mutableUiState.value.copy(
            pairedClassicDevices = emptyList(),
            isLoadingPairedClassicDevices = false,
            pairedDevicesPermissionGeneration = null,
            pairedDevicesFailureCode = null
        )
    }

    /**
     * Runs only after a granted permission, with the generation that permission answered.
     */
    private suspend fun loadPairedClassicDevices(expectedGeneration: Long) {
        val traceId = "paired-devices-${UUID.randomUUID()}"
        when (val result = loadPairedClassicDevicesUseCase(traceId = traceId)) {
            is OperationResult.Success -> {
                // The generation is checked after the suspension because a cancel during the call
                // raises the counter; a stale result is then discarded.
                if (pairedDevicesRequestGeneration != expectedGeneration) return
                mutableUiState.value = mutableUiState.value.copy(
                    pairedClassicDevices = result.value,
                    isLoadingPairedClassicDevices = false,
                    pairedDevicesFailureCode = null
                )
            }
            is OperationResult.Failure -> {
                // A stale failure is discarded too, so a cancelled load never shows an error.
                if (pairedDevicesRequestGeneration != expectedGeneration) return
                mutableUiState.value = mutableUiState.value.copy(
                    isLoadingPairedClassicDevices = false,
                    pairedDevicesFailureCode = result.failure.code
                )
            }
        }
    }

    /**
     * Ends scan and paired-device work, including the cancel use case call, before the framework
     * tears down viewModelScope.
     */
    override fun onCleared() {
        cancelScan()
        cancelPairedClassicDevices()
        super.onCleared()
    }

    /**
     * The devices found are not taken from the result; they arrive through the observed nearby
     * flow, and this method only manages isScanning and failures.
     */
    private suspend fun scanNearby(
        durationMillis: Long,
        expectedGeneration: Long,
        targetAddress: String?
    ) {
        // Guards the gap between launch and first run, in which a cancel may already have raised
        // the counter.
        if (scanRequestGeneration != expectedGeneration) return
        mutableUiState.value = mutableUiState.value.copy(isScanning = true)
        val scanTraceId = "device-scan-${UUID.randomUUID()}"
        when (
            val result = scanNearbyDevicesUseCase(
                durationMillis = durationMillis,
                traceId = scanTraceId,
                targetAddress = targetAddress
            )
        ) {
            is OperationResult.Success -> {
                // On success only isScanning is reset; the nearby list keeps whatever the observed
                // flow delivered.
                if (scanRequestGeneration != expectedGeneration) return
                mutableUiState.value = mutableUiState.value.copy(isScanning = false)
            }
            is OperationResult.Failure -> {
                if (scanRequestGeneration != expectedGeneration) return
                reportScanFailure(result.failure.code)
            }
        }
    }

    /**
     * Sets scanFailureCode rather than failureCode, so a scan error is kept apart from connection
     * and account errors but is shown through the same effect.
     */
    private fun reportScanFailure(errorCode: String) {
        mutableUiState.value = mutableUiState.value.copy(
            isScanning = false,
            scanFailureCode = errorCode
        )
        mutableUiEffect.tryEmit(DeviceUiEffect.ShowFailure(errorCode))
    }

    private suspend fun connect(target: DeviceTarget) {
        // Success is not handled here; the new connection reaches the screen through the observed
        // connection flow. Any failure is reported with one fixed code.
        connectDeviceUseCase(target).onFailure { emitFailure("connection_start_failed") }
    }

    /**
     * A successful remove needs no state write, because the observed history flow delivers the
     * shorter list.
     */
    private suspend fun removeHistory(address: String) {
        val traceId = "device-history-remove-${UUID.randomUUID()}"
        when (val result = removeDeviceHistoryUseCase(address = address, traceId = traceId)) {
            is OperationResult.Success -> Unit
            is OperationResult.Failure -> emitFailure(result.failure.code)
        }
    }

    /**
     * Clears failureCode at the start, so an earlier error disappears while the load runs.
     */
    private suspend fun loadAccountBoundDevices() {
        val current = mutableUiState.value
        mutableUiState.value = current.copy(
            isLoadingAccountDevices = true,
            failureCode = null
        )
        val traceId = "account-device-load-${UUID.randomUUID()}"
        when (val result = loadAccountBoundDevicesUseCase(traceId)) {
            is OperationResult.Success -> mutableUiState.value =
                mutableUiState.value.copy(
                    accountBoundDevices = result.value,
                    isLoadingAccountDevices = false
                )
            is OperationResult.Failure -> {
                mutableUiState.value =
                    mutableUiState.value.copy(isLoadingAccountDevices = false)
                // On failure the previous accountBoundDevices list stays in place; only the
                // loading flag and the error change.
                emitFailure(result.failure.code)
            }
        }
    }

    private suspend fun unbindAccountDevice(deviceId: String) {
        // Drops a second unbind while one is in flight, since both would share the single
        // isUnbindingAccountDevice flag.
        if (mutableUiState.value.isUnbindingAccountDevice) return
        val current = mutableUiState.value
        mutableUiState.value = current.copy(
            isUnbindingAccountDevice = true,
            failureCode = null
        )
        val traceId = "account-device-unbind-${java.util.UUID.randomUUID()}"
        // On success the device is removed from the local list by id instead of reloading, and
        // unboundAccountDeviceId stays set until the UI acknowledges it.
        when (val result = unbindAccountDeviceUseCase(deviceId = deviceId, traceId = traceId)) {
            is OperationResult.Success -> mutableUiState.value =
                mutableUiState.value.copy(
                    accountBoundDevices = mutableUiState.value.accountBoundDevices
                        .filterNot { it.deviceId == deviceId },
                    isUnbindingAccountDevice = false,
                    unboundAccountDeviceId = deviceId
                )
            is OperationResult.Failure -> {
                mutableUiState.value =
                    mutableUiState.value.copy(isUnbindingAccountDevice = false)
                emitFailure(result.failure.code)
            }
        }
    }

    /**
     * Returns true only when the history was cleared. A failure is also reported through failureCode
     * and a ShowFailure effect.
     */
    suspend fun clearLocalDeviceHistory(traceId: String): Boolean =
        when (val result = clearDeviceHistoryUseCase(traceId = traceId)) {
            is OperationResult.Success -> {
                // Name, target and selection are reset only while disconnected; during a
                // connection the observed connection state keeps writing them.
                if (currentConnectionState == ConnectionState.Disconnected) {
                    mutableUiState.value = mutableUiState.value.copy(
                        deviceName = "",
                        connectionTarget = null,
                        selectedDevice = null
                    )
                }
                true
            }
            is OperationResult.Failure -> {
                emitFailure(result.failure.code)
                false
            }
        }

    /**
     * Also ends isScanning, so any failure reported through here stops the scanning indicator.
     */
    private fun emitFailure(errorCode: String) {
        mutableUiState.value = mutableUiState.value.copy(failureCode = errorCode, isScanning = false)
        mutableUiEffect.tryEmit(DeviceUiEffect.ShowFailure(errorCode))
    }

    /**
     * emit suspends instead of dropping, so with a collector attached and a full buffer this waits
     * until the effect can be delivered.
     */
    private suspend fun disconnect() {
        val traceId = "connection-disconnect-${UUID.randomUUID()}"
        disconnectDeviceUseCase(reason = DisconnectReason.USER_REQUEST, traceId = traceId)
            .onSuccess { mutableUiEffect.emit(DeviceUiEffect.Disconnected) }
            .onFailure {
                // Only the error is reported; the connection state is left unchanged.
                val errorCode = "connection_disconnect_failed"
                mutableUiState.value = mutableUiState.value.copy(failureCode = errorCode)
                mutableUiEffect.emit(DeviceUiEffect.ShowFailure(errorCode))
            }
    }

    /**
     * Refreshes once per connected address unless forced. For example, Connected at address A
     * refreshes and stores A, a second emission at A is skipped, and Disconnected then Connected
     * at A refreshes again. On failure only failureCode is set; no effect is emitted.
     */
    internal suspend fun refreshConnectedDevice(
        connectionState: ConnectionState,
        shouldForce: Boolean
    ) {
        if (connectionState !is ConnectionState.Connected) {
            lastRefreshedAddress = null
            return
        }
        // The address is stored before the suspending call, so an emission arriving during the
        // refresh does not start a second one.
        if (!shouldForce && lastRefreshedAddress == connectionState.target.address) return
        lastRefreshedAddress = connectionState.target.address
        val traceId = "device-${UUID.randomUUID()}"
        when (val result = refreshDeviceUseCase(traceId = traceId)) {
            is OperationResult.Success -> Unit
            is OperationResult.Failure -> mutableUiState.value =
                mutableUiState.value.copy(failureCode = result.failure.code)
        }
    }

    /**
     * Called from the combine lambda with the latest values; scan, paired-device and account
     * fields are never changed here, apart from nearbyDevices.
     */
    internal fun updateConnectionState(
        connectionState: ConnectionState,
        selectedDevice: DeviceSummary?,
        nearbyDevices: List<DeviceTarget>,
        deviceHistory: List<DeviceRecord>
    ) {
        // Nearby devices are shown only while a scan job exists and no permission answer is
        // pending; otherwise the list is empty even if the flow still holds devices.
        val uiNearby =
            if (hasPendingScanPermission || scanJob == null) emptyList() else nearbyDevices
        // Disconnected keeps the old name and target only while history exists, preferring the
        // selected device's name. Connecting takes name and target from the state, with an empty
        // name when the target is null. Connected rebuilds the whole state, passing every field
        // and copying unrelated ones from the current value. Failed keeps name and target and sets
        // failureCode from the error; every other branch clears it.
        mutableUiState.value =
            when (connectionState) {
                // Prefer the selected device's name; keep the previous name only while history exists.
                ConnectionState.Disconnected -> mutableUiState.value.copy(
                    deviceName = selectedDevice?.displayName ?: mutableUiState.value.deviceName.takeIf { deviceHistory.isNotEmpty() }.orEmpty(),
                    isConnected = false,
                    isConnecting = false,
                    isIdentityConfirming = false,
                    connectionTarget = if (selectedDevice == null && deviceHistory.isEmpty()) null else mutableUiState.value.connectionTarget,
                    selectedDevice = selectedDevice,
                    nearbyDevices = uiNearby,
                    deviceHistory = deviceHistory,
                    failureCode = null
                )

                is ConnectionState.Connecting -> mutableUiState.value.copy(
                    deviceName = connectionState.target?.displayName.orEmpty(),
                    isConnected = false,
                    isConnecting = true,
                    isIdentityConfirming = connectionState.isIdentityConfirming,
                    connectionTarget = connectionState.target,
                    selectedDevice = selectedDevice,
                    nearbyDevices = uiNearby,
                    deviceHistory = deviceHistory,
                    failureCode = null
                )

                is ConnectionState.Connected -> DeviceUiState(
                    deviceName = connectionState.target.displayName,
                    isConnected = true,
                    isConnecting = false,
                    isIdentityConfirming = false,
                    connectionTarget = connectionState.target,
                    selectedDevice = selectedDevice,
                    nearbyDevices = uiNearby,
                    deviceHistory = deviceHistory,
                    isScanning = mutableUiState.value.isScanning,
                    scanPermissionRequest = mutableUiState.value.scanPermissionRequest,
                    scanFailureCode = mutableUiState.value.scanFailureCode,
                    pairedClassicDevices = mutableUiState.value.pairedClassicDevices,
                    isLoadingPairedClassicDevices = mutableUiState.value.isLoadingPairedClassicDevices,
                    pairedDevicesPermissionGeneration = mutableUiState.value.pairedDevicesPermissionGeneration,
                    pairedDevicesFailureCode = mutableUiState.value.pairedDevicesFailureCode,
                    accountBoundDevices = mutableUiState.value.accountBoundDevices,
                    isLoadingAccountDevices = mutableUiState.value.isLoadingAccountDevices,
                    unboundAccountDeviceId = mutableUiState.value.unboundAccountDeviceId,
                    isUnbindingAccountDevice = mutableUiState.value.isUnbindingAccountDevice,
                    failureCode = null
                )

                is ConnectionState.Failed -> mutableUiState.value.copy(
                    isConnected = false,
                    isConnecting = false,
                    isIdentityConfirming = false,
                    selectedDevice = selectedDevice,
                    nearbyDevices = uiNearby,
                    deviceHistory = deviceHistory,
                    failureCode = connectionState.errorCode
                )
            }
    }

    /**
     * One code is shared by the denied scan, paired-device and connect permission paths.
     */
    private companion object {
        const val BLUETOOTH_PERMISSION_DENIED = "bluetooth_permission_denied"
    }
}
