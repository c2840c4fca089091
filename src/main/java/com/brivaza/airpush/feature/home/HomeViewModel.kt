/*
 * Merges the connection, high-speed link and GPS sharing flows into one HomeUiState, and sends
 * one-shot HomeUiEffect events to the screen. User toggles come in through onAction. Picker,
 * permission and system Wi-Fi outcomes come back through the public callbacks, and each callback
 * checks a request ID before it changes anything, so a result from an older attempt is dropped.
 * wifiRequestId and gpsRequestId act as generation counters: anything that invalidates in-flight
 * work increments them, and each coroutine compares the ID it captured before it writes state or
 * emits. A Wi-Fi link moves from picker selection to permission to connectHighSpeedUseCase(), or
 * else through the prepare, open-system and resume path, and matchesWifiTarget re-checks the
 * connected device at each step.
 */
package com.brivaza.airpush.feature.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.DisconnectReason
import com.brivaza.airpush.core.model.GpsShareState
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.SystemWifiPreparation
import com.brivaza.airpush.core.model.SystemWifiResult
import com.brivaza.airpush.domain.ConnectHighSpeedUseCase
import com.brivaza.airpush.domain.DisconnectDeviceUseCase
import com.brivaza.airpush.domain.ObserveConnectionUseCase
import com.brivaza.airpush.domain.ObserveGpsShareStateUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedConnectionUseCase
import com.brivaza.airpush.domain.ObserveHighSpeedStatusUseCase
import com.brivaza.airpush.domain.SetConnectionForegroundUseCase
import com.brivaza.airpush.domain.SetGpsSharingEnabledUseCase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * 首页连接状态、高速连接状态、Wi-Fi 准备与 GPS 分享状态同步。
 */
class HomeViewModel(
    internal val observeConnectionUseCase: ObserveConnectionUseCase,
    private val observeHighSpeedConnectionUseCase: ObserveHighSpeedConnectionUseCase,
    observeHighSpeedStatusUseCase: ObserveHighSpeedStatusUseCase,
    private val disconnectDeviceUseCase: DisconnectDeviceUseCase,
    private val connectHighSpeedUseCase: ConnectHighSpeedUseCase,
    internal val observeGpsShareStateUseCase: ObserveGpsShareStateUseCase,
    internal val setGpsSharingEnabledUseCase: SetGpsSharingEnabledUseCase,
    private val setConnectionForegroundUseCase: SetConnectionForegroundUseCase,
    private val monotonicTimeMillis: () -> Long,
) : ViewModel() {

    /**
     * The high-speed and GPS fields are seeded from the current values of their flows, so the
     * first state matches them before the init collectors run. All other flags start false or
     * empty.
     */
    private val mutableUiState = MutableStateFlow(
        HomeUiState(
            deviceName = "",
            isConnected = false,
            isConnecting = false,
            isIdentityConfirming = false,
            isDevicePickerRequested = false,
            failureCode = null,
            isBluetoothSwitchOn = false,
            highSpeedConnectionState =
                observeHighSpeedConnectionUseCase().value,
            isWifiRecoveryVisible = false,
            isBluetoothDisconnecting = false,
            isWifiDisconnecting = false,
            isGpsChangePending = false,
            isGpsEnabled = observeGpsShareStateUseCase().value.isEnabled,
            isGpsStreaming = observeGpsShareStateUseCase().value.isStreaming,
            gpsStatusCode = observeGpsShareStateUseCase().value.statusCode,
        ),
    )
    /**
     * No replay, so a value emitted while nothing collects is lost. With a collector attached,
     * tryEmit returns false only once 8 undelivered effects are buffered.
     */
    internal val mutableUiEffect = MutableSharedFlow<HomeUiEffect>(extraBufferCapacity = 8)
    /**
     * Time of the last accepted Bluetooth tap, on the monotonic clock, used for debouncing. Null
     * means no tap has been accepted yet.
     */
    private var lastBluetoothActionMillis: Long? = null
    /**
     * Shared by WifiPressed and SystemWifiPressed, so a tap on either control debounces the other.
     */
    private var lastWifiActionMillis: Long? = null
    /**
     * Has no field of its own and reads and writes the StateFlow below. Non-null means a Wi-Fi
     * permission request is outstanding, which blocks WifiPressed until a result or abort clears
     * it.
     */
    private var pendingWifiRequestId: Long?
        get() = mutableWifiPermissionRequestId.value
        set(value) { mutableWifiPermissionRequestId.value = value }
    /**
     * Wi-Fi generation counter. Cancellation, a new permission request, a picker-driven Wi-Fi
     * request, and Connecting or Disconnected updates all increment it. Coroutines and callbacks
     * that hold an older value discard their results.
     */
    private var wifiRequestId = 0L
    /**
     * Assigning pendingWifiRequestId publishes its value here, which lets the UI see when to start
     * a permission prompt.
     */
    private val mutableWifiPermissionRequestId = MutableStateFlow<Long?>(null)
    /**
     * ID given out when Wi-Fi is pressed while disconnected. Only a picker result carrying this ID
     * can set pendingWifiTarget.
     */
    private var pendingWifiSelectionRequestId: Long? = null
    /**
     * Device picked for that Wi-Fi-driven selection. It is held until a Connected state with a
     * matching target arrives.
     */
    private var pendingWifiTarget: DeviceTarget? = null
    /**
     * Target captured when the permission request was issued. The permission result is applied
     * only if the connected target still matches it.
     */
    private var pendingWifiPermissionTarget: DeviceTarget? = null
    /**
     * Request ID returned by prepareSystemConnection. While it is set, cancellation must hand it
     * back through cancelSystemConnection.
     */
    private var pendingSystemWifiRequestId: Long? = null
    /**
     * Connected target at the time the system Wi-Fi flow started. isSystemWifiRequestCurrent
     * returns false while this is null.
     */
    private var pendingSystemWifiTarget: DeviceTarget? = null
    /**
     * Coroutine of the current direct or system Wi-Fi attempt. Only the latest one is kept, for
     * cancelPendingWifiConnection to stop.
     */
    private var wifiConnectionJob: Job? = null
    /**
     * Once true, initializeGpsSharing does nothing. Any user toggle or capability change sets it,
     * so a late initial value cannot override them.
     */
    private var hasGpsStateInitialized = false
    /**
     * ID of the GPS permission request awaiting onGpsPermissionResult. Null means none is pending.
     */
    private var pendingGpsRequestId: Long? = null
    /**
     * Switch value that the pending GPS permission request was made for. The result must repeat it
     * to be applied.
     */
    private var pendingGpsEnabled: Boolean? = null
    /**
     * Time of the last accepted GPS toggle, used for debouncing.
     */
    private var lastGpsActionMillis: Long? = null
    /**
     * GPS generation counter. Change jobs compare against it before they touch state.
     */
    private var gpsRequestId = 0L
    /**
     * At most one GPS write runs at a time. applyGpsSharingChange cancels the previous job before
     * it starts a new one.
     */
    private var gpsChangeJob: Job? = null

    val uiState: StateFlow<HomeUiState> = mutableUiState.asStateFlow()

    val uiEffect: SharedFlow<HomeUiEffect> = mutableUiEffect.asSharedFlow()

    /**
     * The UI passes this ID back to onWifiPermissionResult or onWifiPermissionAborted. Null means
     * no prompt is wanted.
     */
    val wifiPermissionRequestId: StateFlow<Long?> = mutableWifiPermissionRequestId.asStateFlow()

    /** 选车尚未完成时返回等待中的 Wi-Fi 选车请求 ID。 */
    val wifiSelectionRequestId: Long?
        get() = if (pendingWifiTarget == null) pendingWifiSelectionRequestId else null

    /**
     * Four collectors live as long as viewModelScope. Their updates go through the same update
     * functions that the action handlers use.
     */
    init {
        observeConnectionUseCase()
            .onEach { updateConnectionState(it) }
            .launchIn(viewModelScope)
        observeHighSpeedConnectionUseCase()
            .onEach(::updateHighSpeedConnectionState)
            .launchIn(viewModelScope)
        // The status payload is not used. Any status emission re-reads the current link state, and
        // updateHighSpeedConnectionState ignores values that differ from it.
        observeHighSpeedStatusUseCase()
            .onEach {
                updateHighSpeedConnectionState(observeHighSpeedConnectionUseCase().value)
            }
            .launchIn(viewModelScope)
        observeGpsShareStateUseCase()
            .onEach { state -> updateGpsShareState(state) }
            .launchIn(viewModelScope)
    }

    /**
     * Each branch either emits an effect or changes state and starts coroutines. Guards,
     * debouncing and stale-ID checks sit inside each branch.
     */
    fun onAction(action: HomeUiAction) {
        when (action) {
            is HomeUiAction.OpenFeature -> when (action.destination) {
                // Three destinations open a sheet or dialog and only TOUCH_PAD navigates. The
                // tryEmit results are not checked, so the effect is not delivered if no collector
                // is attached or the buffer is full.
                HomeDestination.FILE_TRANSFER -> {
                    mutableUiEffect.tryEmit(HomeUiEffect.ShowFileTransferSheet)
                }
                HomeDestination.PHONE_CAST -> {
                    mutableUiEffect.tryEmit(HomeUiEffect.ShowPhoneCastSheet)
                }
                HomeDestination.NETWORK_SHARE -> {
                    mutableUiEffect.tryEmit(HomeUiEffect.ShowEnableHotspotDialog)
                }
                HomeDestination.TOUCH_PAD -> {
                    mutableUiEffect.tryEmit(HomeUiEffect.Navigate(action.destination))
                }
            }

            // If the switch is off and nothing is connected or connecting, this opens the device
            // picker. Otherwise it runs a user disconnect.
            HomeUiAction.BluetoothPressed -> {
                val currentState = mutableUiState.value
                val actionTime = monotonicTimeMillis()
                // 断开进行中时不发起重连或新的选车入口。
                val isAnyDisconnectInFlight =
                    currentState.isBluetoothDisconnecting || currentState.isWifiDisconnecting
                if (isAnyDisconnectInFlight) return
                // 去抖，防止极短时间内重复触发连接/断开
                val lastTime = lastBluetoothActionMillis
                // A rejected tap does not refresh the timestamp. With the last tap at 1000 ms, a
                // tap at 1400 is ignored (400 < 500), and a tap at 1500 is accepted.
                if (lastTime != null && actionTime - lastTime < SWITCH_CLICK_INTERVAL_MILLIS) return
                // The timestamp is recorded only after both guards pass.
                lastBluetoothActionMillis = actionTime
                // Runs before either branch, so a Bluetooth tap always abandons any Wi-Fi
                // selection, permission or system request. It also increments wifiRequestId.
                cancelPendingWifiConnection()

                // Connecting counts as on, so a tap during a connection attempt aborts it rather
                // than opening the picker.
                val isTogglingOff = currentState.isBluetoothSwitchOn ||
                    currentState.isConnected ||
                    currentState.isConnecting
                if (!isTogglingOff) {
                    // 同一时间只允许打开一个车辆选择请求。
                    requestBluetoothSelection()
                    return
                }

                // 拨动开关时立即本地乐观更新 UI
                mutableUiState.value = currentState.copy(
                    isBluetoothSwitchOn = false,
                    isConnected = false,
                    isConnecting = false,
                    isIdentityConfirming = false,
                    isBluetoothDisconnecting = true,
                    isWifiRecoveryVisible = false,
                )

                // The disconnect runs off the action call. isBluetoothDisconnecting, set just
                // above, blocks both toggles until the finally block below.
                viewModelScope.launch {
                    // A fresh random trace ID is passed to the use case for each disconnect.
                    val disconnectTraceId = "home-bt-disconnect-${UUID.randomUUID()}"
                    try {
                        disconnectDeviceUseCase(DisconnectReason.USER_REQUEST, disconnectTraceId)
                            .onSuccess {
                                // Even after the use case reports success, the code waits up to
                                // 3000 ms for the connection flow to show Disconnected. first
                                // matches at once if the current value already is Disconnected. A
                                // timeout yields null.
                                val confirmedState = withTimeoutOrNull(CONNECTION_STATE_TIMEOUT_MILLIS) {
                                    observeConnectionUseCase().first { state ->
                                        state is ConnectionState.Disconnected
                                    }
                                }
                                if (confirmedState == null) {
                                    Log.w(TAG, "event=bluetooth_disconnect_failed reason=state_timeout")
                                }
                                // Both outcomes go out as ShowFailure with a message key. A
                                // timed-out confirmation reports the disconnect as failed, even
                                // though the use case returned success.
                                mutableUiEffect.emit(
                                    HomeUiEffect.ShowFailure(
                                        if (confirmedState == null) {
                                            "connection_disconnect_failed"
                                        } else {
                                            "bluetooth_disconnected_ok"
                                        },
                                    ),
                                )
                            }
                            .onFailure { throwable ->
                                if (throwable is CancellationException) throw throwable
                                // This resync runs while isBluetoothDisconnecting is still true,
                                // so updateConnectionState drops Connected and Connecting here.
                                // The finally block applies them once the flag is cleared.
                                updateConnectionState(observeConnectionUseCase().value)
                                updateHighSpeedConnectionState(observeHighSpeedConnectionUseCase().value)
                                mutableUiEffect.emit(HomeUiEffect.ShowFailure("connection_disconnect_failed"))
                            }
                    } finally {
                        // The flag must be cleared before the resync below. Otherwise
                        // updateConnectionState would keep ignoring Connected and Connecting
                        // states that arrived during the disconnect.
                        mutableUiState.update { it.copy(isBluetoothDisconnecting = false) }
                        // 结束后以当前连接状态恢复控件。
                        updateConnectionState(observeConnectionUseCase().value)
                        updateHighSpeedConnectionState(observeHighSpeedConnectionUseCase().value)
                    }
                }
            }

            // Either starts Wi-Fi (permission request or picker) or disconnects the high-speed
            // link. Debouncing and in-flight guards come first.
            HomeUiAction.WifiPressed -> {
                val currentState = mutableUiState.value
                val actionTime = monotonicTimeMillis()
                // 断开进行中或 Wi-Fi 权限请求未完成时忽略。
                if (currentState.isBluetoothDisconnecting ||
                    currentState.isWifiDisconnecting ||
                    pendingWifiRequestId != null
                ) {
                    // The timestamp is not touched for taps ignored by these guards.
                    return
                }
                val lastTime = lastWifiActionMillis
                // Same 500 ms rule as Bluetooth, but with the Wi-Fi timestamp, which system Wi-Fi
                // taps also update.
                if (lastTime != null && actionTime - lastTime < SWITCH_CLICK_INTERVAL_MILLIS) return
                lastWifiActionMillis = actionTime
                val shouldDisconnectWifi = currentState.isWifiConnected || currentState.isWifiConnecting
                if (!shouldDisconnectWifi) {
                    // Connected: start a permission request for the current target. If the flow is
                    // not actually Connected or has no target, the tap ends silently.
                    if (currentState.isConnected) {
                        val connection = observeConnectionUseCase().value as? ConnectionState.Connected
                            ?: return
                        val target = connection.target ?: return
                        requestWifiConnection(target)
                    } else if (!currentState.isConnecting &&
                        !currentState.isDevicePickerRequested
                    ) {
                        // 未连接时先请求选车，并记录对应的 Wi-Fi 选车请求 ID。
                        wifiRequestId += 1
                        // The guards above match requestBluetoothSelection's on unchanged state,
                        // so the picker request below is accepted. The ID is what
                        // onBluetoothTargetSelected and cancelWifiTargetSelection must echo.
                        pendingWifiSelectionRequestId = wifiRequestId
                        requestBluetoothSelection()
                    }
                    return
                }
                // The cancel increments wifiRequestId first, and the captured requestId is read
                // after it. Only a later cancel or connection change makes this disconnect stale.
                cancelPendingWifiConnection()
                val requestId = wifiRequestId
                // Blocks both toggles and picker requests until the finally block clears it.
                mutableUiState.update { it.copy(isWifiDisconnecting = true) }
                viewModelScope.launch {
                    try {
                        val disconnectResult = connectHighSpeedUseCase.disconnect()
                        // A stale result is discarded without a message, but isWifiDisconnecting
                        // is still cleared in the finally block.
                        if (wifiRequestId == requestId) {
                            updateHighSpeedConnectionState(observeHighSpeedConnectionUseCase().value)
                            disconnectResult
                                .onSuccess {
                                    // The success key also travels as ShowFailure.
                                    mutableUiEffect.emit(HomeUiEffect.ShowFailure("wifi_disconnected_ok"))
                                }
                                .onFailure { throwable ->
                                    if (throwable is CancellationException) throw throwable
                                    mutableUiEffect.emit(HomeUiEffect.ShowFailure("connection_disconnect_failed"))
                                }
                        }
                    } finally {
                        mutableUiState.update { it.copy(isWifiDisconnecting = false) }
                    }
                }
            }

            // Guards, debouncing and job handling are inside requestSystemWifiConnection.
            HomeUiAction.SystemWifiPressed -> requestSystemWifiConnection()

            // Hides the recovery panel only. No pending Wi-Fi state changes.
            HomeUiAction.DismissWifiRecovery -> {
                mutableUiState.update { it.copy(isWifiRecoveryVisible = false) }
            }

            is HomeUiAction.SetGpsEnabled -> {
                // The GPS toggle does not write the setting directly. It asks the UI for
                // permission first and finishes in onGpsPermissionResult or one of the abort and
                // cancel paths.
                val currentState = mutableUiState.value
                val actionTime = monotonicTimeMillis()
                // Ignored while a change is in flight, or when the request equals what is already
                // shown.
                if (currentState.isGpsChangePending || action.isEnabled == currentState.isGpsEnabled) return
                val lastTime = lastGpsActionMillis
                if (lastTime != null && actionTime - lastTime < SWITCH_CLICK_INTERVAL_MILLIS) return
                lastGpsActionMillis = actionTime
                // Marks GPS as initialized, so a later initializeGpsSharing cannot override the
                // user's choice.
                hasGpsStateInitialized = true
                // A new generation makes any running change job stale. The ID and target value
                // together identify this permission request.
                gpsRequestId += 1
                val requestId = gpsRequestId
                pendingGpsRequestId = requestId
                pendingGpsEnabled = action.isEnabled
                // Stays true until a change job for this ID finishes, or the request is aborted or
                // cancelled.
                mutableUiState.update { it.copy(isGpsChangePending = true) }
                // tryEmit returns false only when a collector's buffer is full. In that case the
                // pending request is rolled back so the toggle is usable again.
                if (!mutableUiEffect.tryEmit(HomeUiEffect.RequestGpsPermission(requestId, action.isEnabled))) {
                    pendingGpsRequestId = null
                    pendingGpsEnabled = null
                    mutableUiState.update { it.copy(isGpsChangePending = false) }
                    // 权限请求入队失败时释放 pending。
                    Log.w(TAG, "event=gps_permission_request_dropped reason=effect_buffer_full")
                }
            }
        }
    }

    /** 记录目标并发起新的 Wi-Fi 权限请求。 */
    private fun requestWifiConnection(target: DeviceTarget) {
        // The cancel increments wifiRequestId and the line below increments it again. From 5 it
        // goes to 6, then 7, and pendingWifiRequestId becomes 7.
        cancelPendingWifiConnection()
        mutableUiState.update { it.copy(isWifiRecoveryVisible = false) }
        wifiRequestId += 1
        // The target is stored before the ID is published, so any collector of
        // wifiPermissionRequestId already finds the target that onWifiPermissionResult checks.
        pendingWifiPermissionTarget = target
        pendingWifiRequestId = wifiRequestId
    }

    /**
     * Denied shows a message. Granted opens the same sheet as FILE_TRANSFER does.
     */
    fun onStoragePermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("storage_permission_denied"))
            return
        }
        mutableUiEffect.tryEmit(HomeUiEffect.ShowFileTransferSheet)
    }

    /** 仅在首次初始化时应用 GPS 分享状态。 */
    fun initializeGpsSharing(isEnabled: Boolean) {
        // Reachable only before any toggle or capability change, so no GPS permission request can
        // be pending. The value is applied without a permission round trip.
        if (hasGpsStateInitialized) return
        hasGpsStateInitialized = true
        gpsRequestId += 1
        val requestId = gpsRequestId
        // Set before the job starts. The job's finally block clears it only while this requestId
        // is still current.
        mutableUiState.update { it.copy(isGpsChangePending = true) }
        applyGpsSharingChange(requestId, isEnabled)
    }

    /**
     * 授权结果仅在与当前等待的请求 ID 和目标开关状态一致时应用。
     */
    fun onGpsPermissionResult(
        requestId: Long,
        isGranted: Boolean,
        isEnabled: Boolean,
    ) {
        // Both the ID and the switch value must match. A result for an older or cancelled request
        // returns here and leaves nothing changed.
        val currentRequestId = pendingGpsRequestId ?: return
        if (currentRequestId != requestId || pendingGpsEnabled != isEnabled) return
        pendingGpsRequestId = null
        pendingGpsEnabled = null
        // Denial turns enabling into disabling: granted=false with isEnabled=true applies false,
        // and a request to disable applies false whatever the grant.
        val effectiveEnabled = isGranted && isEnabled
        // isGpsChangePending set by SetGpsEnabled stays true until this change job finishes.
        applyGpsSharingChange(requestId, effectiveEnabled)
    }

    /** 释放等待中的 GPS 权限请求。 */
    fun cancelPendingGpsPermission() {
        // The increment makes any older change job skip its final state updates, so the pending
        // flag is cleared here instead.
        if (pendingGpsRequestId == null) return
        gpsRequestId += 1
        pendingGpsRequestId = null
        pendingGpsEnabled = null
        mutableUiState.update { it.copy(isGpsChangePending = false) }
    }

    /**
     * 系统能力变化时直接应用新的 GPS 分享状态，并放弃等待中的权限请求。
     */
    fun onGpsCapabilityChanged(isEnabled: Boolean) {
        // A capability change wins over everything: it drops any pending permission request and
        // increments the generation. The previous change job is cancelled inside
        // applyGpsSharingChange.
        hasGpsStateInitialized = true
        gpsRequestId += 1
        pendingGpsRequestId = null
        pendingGpsEnabled = null
        mutableUiState.update { it.copy(isGpsChangePending = true) }
        applyGpsSharingChange(gpsRequestId, isEnabled)
    }

    /**
     * Writes the setting, waits for the flow to confirm it, then resyncs the UI. Only the job
     * whose requestId is still current may report results or clear isGpsChangePending.
     */
    private fun applyGpsSharingChange(
        requestId: Long,
        effectiveEnabled: Boolean,
    ) {
        // Every caller passes an ID newer than the cancelled job's, so that job's finally block
        // leaves isGpsChangePending to the new job.
        gpsChangeJob?.cancel()
        gpsChangeJob = viewModelScope.launch {
            try {
                // 在超时内写入设置并等待状态生效。
                val appliedState = withTimeoutOrNull(GPS_SETTING_TIMEOUT_MILLIS) {
                    setGpsSharingEnabledUseCase(effectiveEnabled)
                    observeGpsShareStateUseCase().first { state ->
                        state.isEnabled == effectiveEnabled
                    }
                }
                // A job made stale by a newer toggle, capability change or cancellation reports
                // nothing.
                if (gpsRequestId == requestId) {
                    // The UI is resynced from the flow's current value even after a timeout, so
                    // the switch shows the real setting.
                    updateGpsShareState(observeGpsShareStateUseCase().value)
                    if (appliedState == null) {
                        Log.w(TAG, "event=gps_setting_failed request_id=$requestId reason=state_timeout")
                        mutableUiEffect.emit(HomeUiEffect.ShowFailure("gps_state_update_failed"))
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so a cancel from the next applyGpsSharingChange is not reported as a
                // failure. The imported CancellationException is the type coroutines use on the
                // JVM.
                throw cancellation
            } catch (exception: Exception) {
                if (gpsRequestId == requestId) {
                    updateGpsShareState(observeGpsShareStateUseCase().value)
                    // 只记录异常类型，不记录异常文本。
                    Log.w(
                        TAG,
                        "event=gps_setting_failed request_id=$requestId error_type=${exception.javaClass.simpleName}",
                    )
                    mutableUiEffect.emit(HomeUiEffect.ShowFailure("gps_state_update_failed"))
                }
            } finally {
                // Cleared only for the current request, so an older job cannot end the pending
                // state of a newer one.
                if (gpsRequestId == requestId) {
                    mutableUiState.update { it.copy(isGpsChangePending = false) }
                }
            }
        }
    }

    /** 在 ViewModel 作用域内同步前台状态。 */
    fun onForegroundChanged(isForeground: Boolean) {
        // Not tied to any stored job. Each call starts its own coroutine.
        viewModelScope.launch { setConnectionForegroundUseCase(isForeground) }
    }

    /**
     * 同步标记车辆选择请求，返回是否已发起。
     */
    fun requestBluetoothSelection(): Boolean {
        // Shared by both toggles and callable from outside. Returns false while disconnecting,
        // connecting or already requested. Being connected does not block it.
        val currentState = mutableUiState.value
        val isAnyDisconnectInFlight =
            currentState.isBluetoothDisconnecting || currentState.isWifiDisconnecting
        val isAnyConnectionActive = currentState.isConnecting
        if (isAnyDisconnectInFlight || isAnyConnectionActive || currentState.isDevicePickerRequested) return false
        // Stays true until acknowledgeBluetoothSelection, and while true it blocks further picker
        // requests.
        mutableUiState.update { it.copy(isDevicePickerRequested = true) }
        return true
    }

    fun onBluetoothTargetSelected(
        target: DeviceTarget,
        selectionRequestId: Long?,
    ) {
        // A picker opened from BluetoothPressed leaves pendingWifiSelectionRequestId null, so no
        // selection ID can match and no Wi-Fi follow-up starts.
        if (selectionRequestId == null || pendingWifiSelectionRequestId != selectionRequestId) return
        // If not yet connected, updateConnectionState continues from here once a Connected state
        // arrives.
        pendingWifiTarget = target
        // 若已连接，立即继续 Wi-Fi 连接。
        val connection = observeConnectionUseCase().value as? ConnectionState.Connected ?: return
        continueSelectedWifiConnection(connection)
    }

    fun cancelWifiTargetSelection(selectionRequestId: Long?) {
        // Only the selection that WifiPressed started can be cancelled here. Other IDs are
        // ignored.
        if (selectionRequestId == null || pendingWifiSelectionRequestId != selectionRequestId) return
        pendingWifiSelectionRequestId = null
        pendingWifiTarget = null
    }

    /**
     * Runs on selection and on every Connected update. It continues only when the connected target
     * matches the picked one.
     */
    private fun continueSelectedWifiConnection(connection: ConnectionState.Connected) {
        val pendingTarget = pendingWifiTarget ?: return
        if (!matchesWifiTarget(connection.target, pendingTarget)) return
        // The pending selection is cleared before the busy check, so a busy link drops the
        // follow-up instead of retrying it on the next Connected update.
        pendingWifiSelectionRequestId = null
        pendingWifiTarget = null
        val currentState = mutableUiState.value
        if (
            !currentState.isBluetoothDisconnecting &&
            !currentState.isWifiDisconnecting &&
            !currentState.isWifiConnected &&
            !currentState.isWifiConnecting
        ) {
            // Leads to a permission request, the same as pressing Wi-Fi while connected.
            requestWifiConnection(connection.target)
        }
    }

    /**
     * 取消所有进行中的 Wi-Fi 连接、选车与权限请求。
     */
    fun cancelPendingWifiConnection() {
        // Shared reset for all Wi-Fi work: it cancels the running job, releases any system
        // request, and invalidates everything that holds the old wifiRequestId.
        wifiConnectionJob?.cancel()
        wifiConnectionJob = null
        pendingSystemWifiRequestId?.let {
            // hasFailed=false marks this release as an abandonment, not a failure.
            connectHighSpeedUseCase.cancelSystemConnection(it, hasFailed = false)
        }
        pendingSystemWifiRequestId = null
        pendingSystemWifiTarget = null
        // The recovery panel is hidden on every reset.
        mutableUiState.update { it.copy(isWifiRecoveryVisible = false) }
        // Jobs and callbacks that captured the previous value discard their results.
        wifiRequestId += 1
        pendingWifiSelectionRequestId = null
        pendingWifiTarget = null
        // Publishes null to wifiPermissionRequestId, which unblocks WifiPressed.
        pendingWifiRequestId = null
        pendingWifiPermissionTarget = null
    }

    /**
     * 系统选车返回后释放选车请求标志。
     */
    fun acknowledgeBluetoothSelection() {
        // Clears only the picker flag. A pending Wi-Fi selection ID stays until a target arrives
        // or is cancelled.
        mutableUiState.update { it.copy(isDevicePickerRequested = false) }
    }

    fun onWifiPermissionResult(
        requestId: Long,
        isGranted: Boolean,
    ) {
        // A null target means no permission request is pending.
        val expectedTarget = pendingWifiPermissionTarget ?: return
        // The result needs the same ID and a connected target that still matches. Otherwise it is
        // ignored and the pending request is left in place.
        val connection = observeConnectionUseCase().value as? ConnectionState.Connected
        val currentTarget = connection?.target
        // 权限回调必须与当前请求及最新连接目标一致。
        if (
            pendingWifiRequestId != requestId ||
            currentTarget == null ||
            !matchesWifiTarget(currentTarget, expectedTarget)
        ) {
            return
        }
        // Cleared before the link attempt, so wifiPermissionRequestId goes null and the Wi-Fi
        // toggle accepts taps again.
        pendingWifiRequestId = null
        pendingWifiPermissionTarget = null
        if (!isGranted) {
            mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("wifi_permission_denied"))
            return
        }
        // The coroutine can start after the state has moved on, so the generation and target are
        // checked again before connecting.
        wifiConnectionJob = viewModelScope.launch {
            // 发起前以最新连接状态再次校验。
            val latestConnection = observeConnectionUseCase().value as? ConnectionState.Connected
            // requestWifiConnection made pendingWifiRequestId equal to wifiRequestId, so any later
            // cancel, Connecting or Disconnected update fails this check.
            if (
                wifiRequestId != requestId ||
                latestConnection == null ||
                latestConnection.target == null ||
                !matchesWifiTarget(latestConnection.target, expectedTarget)
            ) {
                return@launch
            }
            // Success emits an ok key only while still current. Failures are sorted by exception
            // message below.
            connectHighSpeedUseCase()
                .onSuccess {
                    if (wifiRequestId == requestId) {
                        mutableUiEffect.emit(
                            HomeUiEffect.ShowFailure("wifi_associated_ok"),
                        )
                    }
                }.onFailure { throwable ->
                    if (wifiRequestId != requestId) return@onFailure
                    if (throwable is CancellationException) throw throwable
                    // A "high_speed_link_cancelled" message shows nothing. A timeout message maps
                    // to its own code, and any other message maps to the generic failure code.
                    if (throwable.message != "high_speed_link_cancelled") {
                        val errorCode = if (throwable.message == "high_speed_link_timeout") {
                            "high_speed_link_timeout"
                        } else {
                            "high_speed_connection_failed"
                        }
                        // Busy gets its own message and no recovery panel. errorCode is not used
                        // on this path.
                        if (throwable.message == "high_speed_connection_busy") {
                            mutableUiEffect.emit(
                                HomeUiEffect.ShowFailure("high_speed_connection_busy"),
                            )
                            return@onFailure
                        }
                        // The message and panel appear only while the connected target matches,
                        // the generation is unchanged, and the link state is FAILED.
                        if (!isWifiFailureCurrent(requestId, expectedTarget)) return@onFailure
                        // updateHighSpeedConnectionState keeps this true only while the link state
                        // stays FAILED.
                        mutableUiState.update { it.copy(isWifiRecoveryVisible = true) }
                        mutableUiEffect.emit(
                            HomeUiEffect.ShowFailure(
                                errorCode,
                            ),
                        )
                    }
                }
        }
    }

    /** 权限请求中止时释放 pending。 */
    fun onWifiPermissionAborted(
        requestId: Long,
        isBusy: Boolean,
    ) {
        // Only the current permission request can be aborted. Its target is cleared along with it.
        if (pendingWifiRequestId != requestId) return
        pendingWifiRequestId = null
        pendingWifiPermissionTarget = null
        if (isBusy) {
            // Busy means the prompt could not run. The user sees a message and can tap again.
            mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("permission_request_busy"))
        }
    }

    fun onGpsPermissionAborted(
        requestId: Long,
        isBusy: Boolean,
    ) {
        // Delegates to cancelPendingGpsPermission, which increments gpsRequestId and clears
        // isGpsChangePending.
        if (pendingGpsRequestId != requestId) return
        cancelPendingGpsPermission()
        if (isBusy) {
            mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("permission_request_busy"))
        }
    }

    /**
     * The busy message is shown without touching any state.
     */
    fun onStoragePermissionAborted(isBusy: Boolean) {
        // 存储权限无业务 pending；仅在繁忙时提示。
        if (isBusy) {
            mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("permission_request_busy"))
        }
    }

    /**
     * Lets the system connect the high-speed Wi-Fi. It prepares a request and, if needed, asks the
     * UI to open the system network flow, whose outcome returns through
     * onSystemWifiConnectionResult.
     */
    private fun requestSystemWifiConnection() {
        val currentState = mutableUiState.value
        // Already connected: the tap only hides the recovery panel, without debouncing.
        if (currentState.isWifiConnected) {
            mutableUiState.update { it.copy(isWifiRecoveryVisible = false) }
            return
        }
        // A connected Bluetooth target is required. Otherwise the tap is ignored.
        val connected = observeConnectionUseCase().value as? ConnectionState.Connected ?: return
        val target = connected.target ?: return
        val actionTime = monotonicTimeMillis()
        // These guards run before the debounce update, so ignored taps do not move
        // lastWifiActionMillis.
        if (
            currentState.isWifiConnecting ||
            currentState.isWifiDisconnecting ||
            currentState.isBluetoothDisconnecting
        ) {
            return
        }
        val lastTime = lastWifiActionMillis
        if (lastTime != null && actionTime - lastTime < SWITCH_CLICK_INTERVAL_MILLIS) return
        lastWifiActionMillis = actionTime
        // The cancel increments wifiRequestId, and the captured requestId is read after it.
        cancelPendingWifiConnection()
        val requestId = wifiRequestId
        // isSystemWifiRequestCurrent compares against this target until the flow ends.
        pendingSystemWifiTarget = target
        mutableUiState.update { it.copy(isWifiRecoveryVisible = false) }
        wifiConnectionJob = viewModelScope.launch {
            connectHighSpeedUseCase.prepareSystemConnection().fold(
                onSuccess = { preparation ->
                    when (preparation) {
                        // Nothing to open. pendingSystemWifiRequestId was never set on this path,
                        // so only the target is cleared.
                        SystemWifiPreparation.AlreadyReady -> {
                            if (wifiRequestId == requestId) {
                                pendingSystemWifiTarget = null
                                updateHighSpeedConnectionState(
                                    observeHighSpeedConnectionUseCase().value,
                                )
                                mutableUiEffect.emit(
                                    HomeUiEffect.ShowFailure("wifi_associated_ok"),
                                )
                            }
                        }
                        is SystemWifiPreparation.RequiresSystem -> {
                            val request = preparation.request
                            val latestConnected =
                                observeConnectionUseCase().value as? ConnectionState.Connected
                            val currentTarget = latestConnected?.target
                            // If the generation or target changed during preparation, the prepared
                            // request was never stored, so it is released here directly.
                            if (
                                wifiRequestId != requestId ||
                                currentTarget == null ||
                                !matchesWifiTarget(currentTarget, target)
                            ) {
                                connectHighSpeedUseCase.cancelSystemConnection(
                                    request.requestId,
                                    hasFailed = false,
                                )
                                return@launch
                            }
                            // From here on, cancelPendingWifiConnection and onCleared release this
                            // request.
                            pendingSystemWifiRequestId = request.requestId
                            // 等待界面订阅效果流后再发送系统 Wi-Fi 请求。
                            mutableUiEffect.subscriptionCount.first { it > 0 }
                            // Checked again after the wait. If the request went stale, a cancel or
                            // connection change has already reset the pending fields.
                            if (isSystemWifiRequestCurrent(requestId, request.requestId)) {
                                // The UI passes both IDs back to onSystemWifiConnectionResult.
                                mutableUiEffect.emit(
                                    HomeUiEffect.OpenSystemWifiNetwork(requestId, request),
                                )
                            }
                        }
                    }
                },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    if (wifiRequestId == requestId) {
                        // Clears only the target, since no system request ID was stored before the
                        // failure.
                        pendingSystemWifiTarget = null
                        if (throwable.message == "high_speed_connection_busy") {
                            mutableUiEffect.emit(
                                HomeUiEffect.ShowFailure("high_speed_connection_busy"),
                            )
                        } else if (isWifiFailureCurrent(requestId, target)) {
                            // Like direct connects, a generic failure is shown only when the link
                            // state is FAILED for the same target.
                            mutableUiEffect.emit(
                                HomeUiEffect.ShowFailure("wifi_system_connection_failed"),
                            )
                        }
                    }
                },
            )
        }
    }

    /** 校验系统 Wi-Fi 请求的代际、请求 ID 与连接目标是否仍为当前。 */
    fun isSystemWifiRequestCurrent(
        requestId: Long,
        systemRequestId: Long,
    ): Boolean {
        // All three must hold: same generation, same system request, and a connected target
        // matching the one captured at start. It returns false when no system flow is pending or
        // nothing is connected.
        val expectedTarget = pendingSystemWifiTarget ?: return false
        val connected = observeConnectionUseCase().value as? ConnectionState.Connected
        val currentTarget = connected?.target ?: return false
        return wifiRequestId == requestId &&
            pendingSystemWifiRequestId == systemRequestId &&
            matchesWifiTarget(currentTarget, expectedTarget)
    }

    fun onSystemWifiConnectionResult(
        requestId: Long,
        systemRequestId: Long,
        result: SystemWifiResult,
    ) {
        // Stale or unknown results are ignored and leave the pending fields as they are.
        val expectedTarget = pendingSystemWifiTarget ?: return
        if (!isSystemWifiRequestCurrent(requestId, systemRequestId)) return
        // Any result other than ACCEPTED ends the flow. hasFailed is true only for FAILED, and any
        // other result releases the request without a message.
        if (result != SystemWifiResult.ACCEPTED) {
            connectHighSpeedUseCase.cancelSystemConnection(
                systemRequestId,
                hasFailed = result == SystemWifiResult.FAILED,
            )
            pendingSystemWifiRequestId = null
            pendingSystemWifiTarget = null
            if (
                result == SystemWifiResult.FAILED &&
                isWifiFailureCurrent(requestId, expectedTarget)
            ) {
                mutableUiEffect.tryEmit(HomeUiEffect.ShowFailure("wifi_system_connection_failed"))
            }
            return
        }
        // ACCEPTED: the use case resumes with the same system request, and this job replaces
        // wifiConnectionJob.
        wifiConnectionJob = viewModelScope.launch {
            try {
                // Each outcome is reported only if the request is still current when resume
                // returns.
                connectHighSpeedUseCase.resumeSystemConnection(systemRequestId).fold(
                    onSuccess = {
                        if (isSystemWifiRequestCurrent(requestId, systemRequestId)) {
                            mutableUiEffect.emit(
                                HomeUiEffect.ShowFailure("wifi_associated_ok"),
                            )
                        }
                    },
                    onFailure = { throwable ->
                        if (throwable is CancellationException) throw throwable
                        if (
                            isSystemWifiRequestCurrent(requestId, systemRequestId) &&
                            isWifiFailureCurrent(requestId, expectedTarget)
                        ) {
                            // The recovery panel lets the user retry.
                            // updateHighSpeedConnectionState hides it once the link leaves FAILED.
                            mutableUiState.update { it.copy(isWifiRecoveryVisible = true) }
                            mutableUiEffect.emit(
                                HomeUiEffect.ShowFailure("wifi_system_connection_failed"),
                            )
                        }
                    },
                )
            } finally {
                // cancelPendingWifiConnection nulls the ID before this runs, so a cancelled job
                // never clears the fields of a newer request.
                if (pendingSystemWifiRequestId == systemRequestId) {
                    pendingSystemWifiRequestId = null
                    pendingSystemWifiTarget = null
                }
            }
        }
    }

    /**
     * Coroutines end with viewModelScope, while the prepared system request is released here
     * explicitly.
     */
    override fun onCleared() {
        // ViewModel 销毁时取消未完成的系统 Wi-Fi 请求。
        pendingSystemWifiRequestId?.let {
            connectHighSpeedUseCase.cancelSystemConnection(it, hasFailed = false)
        }
        super.onCleared()
    }

    /**
     * Maps a connection state onto the UI fields, then brings pending Wi-Fi work into line with
     * it. It runs for every flow emission and after each disconnect.
     */
    internal fun updateConnectionState(connectionState: ConnectionState) {
        // 蓝牙断开进行中时忽略连接中/已连接状态
        if (mutableUiState.value.isBluetoothDisconnecting &&
            (
                connectionState is ConnectionState.Connected ||
                    connectionState is ConnectionState.Connecting
                )
        ) {
            // During a user disconnect only Disconnected and Failed apply. The Wi-Fi bookkeeping
            // below is skipped for the dropped states as well.
            return
        }
        val currentState = mutableUiState.value
        val nextState = when (connectionState) {
            // deviceName is kept on Disconnected and Failed. Connecting without a target shows an
            // empty name.
            ConnectionState.Disconnected -> currentState.copy(
                isConnected = false,
                isConnecting = false,
                isIdentityConfirming = false,
                failureCode = null,
                isBluetoothSwitchOn = false,
            )
            is ConnectionState.Connecting -> currentState.copy(
                deviceName = connectionState.target?.displayName.orEmpty(),
                isConnected = false,
                isConnecting = true,
                isIdentityConfirming = connectionState.isIdentityConfirming,
                failureCode = null,
                isBluetoothSwitchOn = true,
            )
            is ConnectionState.Connected -> currentState.copy(
                deviceName = connectionState.target.displayName,
                isConnected = true,
                isConnecting = false,
                isIdentityConfirming = false,
                failureCode = null,
                isBluetoothSwitchOn = true,
            )
            is ConnectionState.Failed -> currentState.copy(
                isConnected = false,
                isConnecting = false,
                isIdentityConfirming = false,
                failureCode = connectionState.errorCode,
                isBluetoothSwitchOn = false,
            )
        }
        // Written in full from the state read at 740. currentState below still holds the previous
        // values.
        mutableUiState.value = nextState
        // Runs the picker follow-up first. Any system or permission flow whose target no longer
        // matches the connected device is then abandoned.
        if (connectionState is ConnectionState.Connected) {
            continueSelectedWifiConnection(connectionState)
            pendingSystemWifiTarget?.let { target ->
                if (!matchesWifiTarget(connectionState.target, target)) {
                    cancelPendingWifiConnection()
                }
            }
            pendingWifiPermissionTarget?.let { target ->
                if (!matchesWifiTarget(connectionState.target, target)) {
                    cancelPendingWifiConnection()
                }
            }
        } else if (connectionState is ConnectionState.Connecting) {
            // Connecting invalidates all running Wi-Fi jobs. A picked target that matches the
            // connecting target survives, so its follow-up can run on Connected.
            wifiRequestId += 1
            pendingWifiTarget?.let { target ->
                val connectingTarget = connectionState.target
                if (connectingTarget == null || !matchesWifiTarget(connectingTarget, target)) {
                    cancelPendingWifiConnection()
                }
            }
            // The permission request is always dropped while connecting. This also publishes null
            // to wifiPermissionRequestId.
            pendingWifiRequestId = null
            pendingWifiPermissionTarget = null
        } else if (connectionState is ConnectionState.Failed) {
            // Failed resets all Wi-Fi work, including any pending picker selection.
            cancelPendingWifiConnection()
        } else {
            // Disconnected always increments the generation. A full reset runs only if the
            // previous state showed connected or connecting, so a waiting picker selection from a
            // disconnected start survives.
            wifiRequestId += 1
            if (currentState.isConnected || currentState.isConnecting) {
                cancelPendingWifiConnection()
            }
        }
    }

    /** 仅当请求代际与连接目标未变且高速连接已失败时才展示失败。 */
    private fun isWifiFailureCurrent(
        requestId: Long,
        expectedTarget: DeviceTarget,
    ): Boolean {
        // Failures are shown only when three things hold: same generation, a connected target
        // matching the expected one, and the link state FAILED. A disconnected device yields
        // false.
        val connection = observeConnectionUseCase().value as? ConnectionState.Connected
        val target = connection?.target ?: return false
        return wifiRequestId == requestId &&
            matchesWifiTarget(target, expectedTarget) &&
            observeHighSpeedConnectionUseCase().value == HighSpeedConnectionState.FAILED
    }

    /**
     * 同地址同传输（期望目标有设备 ID 时还需一致），或已知有效设备 ID 一致且
     * 由 BLE 目标变为经典蓝牙连接时，视为同一目标。
     */
    private fun matchesWifiTarget(current: DeviceTarget, expected: DeviceTarget): Boolean {
        // Same address (ignoring case) and same transport. When the expected target has a device
        // ID, the current ID must equal it, while a null expected ID accepts any current ID.
        val hasSelectedEndpoint = current.address.equals(expected.address, ignoreCase = true) &&
            current.transport == expected.transport &&
            (expected.deviceId == null || current.deviceId == expected.deviceId)
        // Blank IDs and "car-unknown" never qualify for the fallback below.
        val expectedId = expected.deviceId
            ?.takeIf { it.isNotBlank() && !it.equals("car-unknown", ignoreCase = true) }
        // One-way fallback: expected BLE with ID "d1" matches current classic with ID "d1" even at
        // another address. Classic expected with BLE current does not match through this path.
        val hasVerifiedFallback = expectedId != null &&
            expectedId == current.deviceId &&
            expected.transport == LinkTransport.BLUETOOTH_LOW_ENERGY &&
            current.transport == LinkTransport.BLUETOOTH_CLASSIC
        return hasSelectedEndpoint || hasVerifiedFallback
    }

    internal fun updateHighSpeedConnectionState(
        connectionState: HighSpeedConnectionState,
    ) {
        // 忽略与当前高速连接状态不一致的过期回调。
        if (connectionState != observeHighSpeedConnectionUseCase().value) return
        // This never sets the recovery panel, it can only hide it. The panel stays visible only
        // while the state is FAILED, and any other state hides it.
        mutableUiState.update { state ->
            state.copy(
                highSpeedConnectionState = connectionState,
                isWifiRecoveryVisible = state.isWifiRecoveryVisible &&
                    connectionState == HighSpeedConnectionState.FAILED,
            )
        }
    }

    /**
     * 将 GPS 分享状态同步到 UI。
     */
    internal fun updateGpsShareState(state: GpsShareState) {
        // Copies the three GPS fields and leaves isGpsChangePending to the change job.
        mutableUiState.update {
            it.copy(
                isGpsEnabled = state.isEnabled,
                isGpsStreaming = state.isStreaming,
                gpsStatusCode = state.statusCode,
            )
        }
    }

    private companion object {
        /**
         * How long a successful user disconnect waits for the flow to report Disconnected.
         */
        const val CONNECTION_STATE_TIMEOUT_MILLIS = 3000L
        /**
         * Shared budget for writing the GPS setting and seeing it confirmed.
         */
        const val GPS_SETTING_TIMEOUT_MILLIS = 3000L
        /**
         * Minimum gap between accepted taps. Bluetooth, Wi-Fi and GPS each keep their own
         * timestamp.
         */
        const val SWITCH_CLICK_INTERVAL_MILLIS = 500L
        const val TAG = "AirPushHomeViewModel"
    }
}
