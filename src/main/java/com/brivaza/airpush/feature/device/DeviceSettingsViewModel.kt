/*
 * Drives a device settings screen. Device commands, wallpaper changes and feedback run one at a
 * time under a mutex, and log retrieval runs on its own two-stage path. Each UI action enters
 * through onAction. A submission sets uiState to sending, calls a use case with a random trace id,
 * then either sets a failure code or clears it and emits a one-shot effect. A log fetch asks the
 * device for a log, and the matching LogAvailable event from the observed stream starts a download
 * whose text lands in logUiState. The log path is bound to a page owner and request id, and each
 * coroutine rechecks both before writing state.
 */
package com.brivaza.airpush.feature.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.DownloadDeviceLogUseCase
import com.brivaza.airpush.domain.ObserveDeviceSettingEventsUseCase
import com.brivaza.airpush.domain.SetDeviceWallpaperUseCase
import com.brivaza.airpush.domain.SubmitDeviceFeedbackUseCase
import com.brivaza.airpush.domain.UpdateDeviceSettingUseCase

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceSettingsViewModel(
    observeDeviceSettingEventsUseCase: ObserveDeviceSettingEventsUseCase,
    private val updateDeviceSettingUseCase: UpdateDeviceSettingUseCase,
    private val setDeviceWallpaperUseCase: SetDeviceWallpaperUseCase,
    private val downloadDeviceLogUseCase: DownloadDeviceLogUseCase,
    private val submitDeviceFeedbackUseCase: SubmitDeviceFeedbackUseCase
) : ViewModel() {

    /**
     * Held for the whole of execute, setWallpaper or submitFeedback, including effect emission, so
     * a second action launched meanwhile suspends until the first finishes rather than being
     * dropped.
     */
    private val actionMutex = Mutex() // 同时只允许一条设备命令在途

    private val mutableUiState = MutableStateFlow(DeviceSettingsUiState(isSending = false, failureCode = null))
    /**
     * No replay: effects emitted while nothing collects are lost, and once 16 are buffered for a
     * slow collector, emit suspends the caller.
     */
    private val mutableUiEffect = MutableSharedFlow<DeviceSettingsUiEffect>(
        extraBufferCapacity = 16
    )
    private val mutableLogUiState = MutableStateFlow(
        DeviceLogUiState(
            ownerId = null,
            requestId = null,
            isLoading = false,
            logText = "",
            failureCode = null
        )
    )
    /**
     * Owner id of the active log page; while null, both startLogFetch and startLogDownload return
     * without doing anything.
     */
    private var logPageOwner: String? = null
    /**
     * Non-null from the start of a log fetch until it fails, is cancelled or its download ends;
     * while set, further fetches are ignored, and only events carrying this id can start a
     * download.
     */
    private var activeLogRequestId: String? = null
    /**
     * Set once a download starts for the current request, so a repeated LogAvailable event or
     * DownloadLog action cannot start a second one.
     */
    private var activeLogDownloadUrl: String? = null
    /**
     * Holds the fetch job, then the download job that replaces it; a finishing coroutine clears it
     * only if it still refers to that coroutine.
     */
    private var logJob: Job? = null

    val uiState: StateFlow<DeviceSettingsUiState> = mutableUiState.asStateFlow()
    val uiEffect: SharedFlow<DeviceSettingsUiEffect> = mutableUiEffect.asSharedFlow()
    val logUiState: StateFlow<DeviceLogUiState> = mutableLogUiState.asStateFlow()

    init {
        viewModelScope.launch {
            observeDeviceSettingEventsUseCase().collect {
                // LogAvailable events are consumed here and never rendered; only a successful one
                // whose requestId matches the active fetch and whose URL is not blank hands off to
                // startLogDownload. All other events go to the UI as RenderEvent.
                if (it is DeviceSettingEvent.LogAvailable) {
                    if (
                        logPageOwner != null &&
                        it.requestId == activeLogRequestId &&
                        it.isSuccess &&
                        it.downloadUrl.isNotBlank()
                    ) {
                        startLogDownload(it.downloadUrl)
                    }
                } else {
                    mutableUiEffect.emit(DeviceSettingsUiEffect.RenderEvent(it))
                }
            }
        }
    }

    fun onAction(action: DeviceSettingsUiAction) {
        when (action) {
            is DeviceSettingsUiAction.SetLogPageActive -> {
                // Pages are told apart by ownerId. A page that becomes active while another owns
                // the log takes over and cancels its request. An inactive signal from a page that
                // no longer owns the log is ignored, e.g. A hidden after B became active.
                if (action.isActive && action.ownerId != logPageOwner) {
                    cancelActiveLog()
                    logPageOwner = action.ownerId
                    // The state is reset only for a new owner. A returning owner keeps the last
                    // logText, because cancelActiveLog does not clear it.
                    if (mutableLogUiState.value.ownerId != action.ownerId) {
                        mutableLogUiState.value = DeviceLogUiState(
                            ownerId = action.ownerId,
                            requestId = null,
                            isLoading = false,
                            logText = "",
                            failureCode = null
                        )
                    }
                } else if (!action.isActive && action.ownerId == logPageOwner) {
                    cancelActiveLog()
                    logPageOwner = null
                }
                return
            }
            DeviceSettingsUiAction.CancelLogFetch -> {
                cancelActiveLog()
                return
            }
            is DeviceSettingsUiAction.Execute -> {
                // 日志获取不占用共享命令锁。
                if (action.command is DeviceSettingCommand.FetchLog) {
                    startLogFetch(action.command)
                    return
                }
            }
            is DeviceSettingsUiAction.DownloadLog -> {
                // Goes straight to startLogDownload, which ignores it unless a fetch is active and
                // no download has started yet.
                startLogDownload(action.downloadUrl)
                return
            }
            else -> Unit
        }
        // Only Execute with non-log commands, SetWallpaper and SubmitFeedback reach here; each
        // call launches its own coroutine that queues on actionMutex.
        viewModelScope.launch {
            actionMutex.withLock {
                // The Unit branches only keep the when exhaustive, since those actions returned
                // above.
                when (action) {
                    is DeviceSettingsUiAction.Execute -> execute(action.command)
                    is DeviceSettingsUiAction.SetWallpaper -> setWallpaper(action.contentUri)
                    is DeviceSettingsUiAction.SubmitFeedback -> {
                        submitFeedback(action.feedbackText, action.contact)
                    }
                    is DeviceSettingsUiAction.DownloadLog -> Unit
                    is DeviceSettingsUiAction.SetLogPageActive,
                    DeviceSettingsUiAction.CancelLogFetch -> Unit
                }
            }
        }
    }

    private suspend fun execute(command: DeviceSettingCommand) {
        // Same state changes as beginOperation and failOperation, but success emits no effect and
        // only clears isSending.
        mutableUiState.value = DeviceSettingsUiState(isSending = true, failureCode = null)
        val traceId = "device-setting-${UUID.randomUUID()}"
        when (val result = updateDeviceSettingUseCase(command, traceId)) {
            is OperationResult.Success -> mutableUiState.value = DeviceSettingsUiState(isSending = false, failureCode = null)
            is OperationResult.Failure -> {
                mutableUiState.value = DeviceSettingsUiState(isSending = false, failureCode = result.failure.code)
                mutableUiEffect.emit(DeviceSettingsUiEffect.ShowFailure(result.failure.code))
            }
        }
    }

    private suspend fun setWallpaper(contentUri: String) {
        beginOperation()
        val traceId = "device-wallpaper-${UUID.randomUUID()}"
        when (val result = setDeviceWallpaperUseCase(contentUri, traceId)) {
            is OperationResult.Success -> {
                completeOperation(DeviceSettingsUiEffect.WallpaperSubmitted)
            }
            is OperationResult.Failure -> failOperation(result.failure.code)
        }
    }

    private fun startLogFetch(command: DeviceSettingCommand.FetchLog) {
        val owner = logPageOwner ?: return
        if (activeLogRequestId != null) {
            return
        }
        // A random UUID without hyphens, 32 hex characters. It is passed to the use case as its
        // id, so the later LogAvailable event can be matched against activeLogRequestId.
        val requestId = UUID.randomUUID().toString().replace("-", "")
        activeLogRequestId = requestId
        activeLogDownloadUrl = null
        // copy keeps the previous logText visible while the new request loads.
        mutableLogUiState.value = mutableLogUiState.value.copy(
            ownerId = owner,
            requestId = requestId,
            isLoading = true,
            failureCode = null
        )
        logJob = viewModelScope.launch {
            try {
                // 请求成功后，下载地址通过 LogAvailable 事件到达。
                val result = updateDeviceSettingUseCase(command, requestId)
                // Success writes nothing here, and the request stays active until the event
                // triggers the download. A failure is applied only if this request is still
                // current for the same owner.
                if (result is OperationResult.Failure && isLogCurrent(owner, requestId)) {
                    mutableLogUiState.value = mutableLogUiState.value.copy(
                        isLoading = false,
                        failureCode = result.failure.code
                    )
                    activeLogRequestId = null
                }
            } catch (error: CancellationException) {
                // Coroutine cancellation surfaces as this exception type on the JVM. Rethrowing it
                // keeps a cancel from cancelActiveLog from being turned into a fetch failure by
                // the catch below.
                throw error
            } catch (_: Exception) {
                if (isLogCurrent(owner, requestId)) {
                    mutableLogUiState.value = mutableLogUiState.value.copy(
                        isLoading = false,
                        failureCode = "device_log_fetch_failed"
                    )
                    activeLogRequestId = null
                }
            } finally {
                // startLogDownload may already have replaced logJob with its download job, which
                // must not be cleared here.
                if (logJob == coroutineContext[Job]) {
                    logJob = null
                }
                // A request that failed, was cancelled or was replaced is released on the device
                // side; a successful one stays open for its download.
                if (activeLogRequestId != requestId) {
                    updateDeviceSettingUseCase.cancelLogRequest(requestId)
                }
            }
        }
    }

    private fun startLogDownload(downloadUrl: String) {
        val owner = logPageOwner ?: return
        // Example: with no fetch started, a DownloadLog action returns here and nothing is
        // downloaded.
        val requestId = activeLogRequestId ?: return
        if (activeLogDownloadUrl != null) {
            return
        }
        activeLogDownloadUrl = downloadUrl
        // Captured before logJob is replaced, so the download can wait on the fetch even though
        // logJob now points at the download.
        val fetchJob = logJob
        logJob = viewModelScope.launch {
            try {
                // 等待日志请求任务结束后再下载。
                fetchJob?.join()
                if (!isLogCurrent(owner, requestId)) {
                    return@launch
                }
                when (val result = downloadDeviceLogUseCase(downloadUrl, requestId)) {
                    is OperationResult.Success -> {
                        if (isLogCurrent(owner, requestId)) {
                            mutableLogUiState.value = mutableLogUiState.value.copy(
                                isLoading = false,
                                logText = result.value,
                                failureCode = null
                            )
                        }
                    }
                    is OperationResult.Failure -> {
                        if (isLogCurrent(owner, requestId)) {
                            mutableLogUiState.value = mutableLogUiState.value.copy(
                                isLoading = false,
                                failureCode = result.failure.code
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (isLogCurrent(owner, requestId)) {
                    mutableLogUiState.value = mutableLogUiState.value.copy(
                        isLoading = false,
                        failureCode = "device_log_download_failed"
                    )
                }
            } finally {
                // Runs on every exit, including the early return and cancellation, so the request
                // is released once its download stage ends.
                updateDeviceSettingUseCase.cancelLogRequest(requestId)
                // Ids are cleared only if still this request's; after a cancel or owner change
                // they already belong to newer state.
                if (isLogCurrent(owner, requestId)) {
                    activeLogRequestId = null
                    activeLogDownloadUrl = null
                }
                if (logJob == coroutineContext[Job]) {
                    logJob = null
                }
            }
        }
    }

    private fun isLogCurrent(owner: String, requestId: String): Boolean {
        return logPageOwner == owner && activeLogRequestId == requestId
    }

    /**
     * Clears the ids before cancelling the job, so the cancelled coroutine's isLogCurrent checks
     * fail and it writes nothing to the log state. Only isLoading and failureCode are reset;
     * logText, ownerId and requestId stay.
     */
    private fun cancelActiveLog() {
        val requestId = activeLogRequestId
        mutableLogUiState.value = mutableLogUiState.value.copy(
            isLoading = false,
            failureCode = null
        )
        activeLogRequestId = null
        activeLogDownloadUrl = null
        logJob?.cancel()
        logJob = null
        // Null when no fetch or download was active, e.g. when a page becomes active for the first
        // time.
        if (requestId != null) {
            updateDeviceSettingUseCase.cancelLogRequest(requestId)
        }
    }

    override fun onCleared() {
        // Releases any open log request on the device side when the ViewModel goes away.
        cancelActiveLog()
        super.onCleared()
    }

    private suspend fun submitFeedback(feedbackText: String, contact: String) {
        beginOperation()
        val traceId = "device-feedback-${UUID.randomUUID()}"
        when (
            val result = submitDeviceFeedbackUseCase(feedbackText, contact, traceId)
        ) {
            is OperationResult.Success -> {
                completeOperation(DeviceSettingsUiEffect.FeedbackSubmitted)
            }
            is OperationResult.Failure -> failOperation(result.failure.code)
        }
    }

    /**
     * Shared by setWallpaper and submitFeedback. It sets state first and then any effect, all
     * while the caller still holds actionMutex.
     */
    private fun beginOperation() {
        mutableUiState.value = DeviceSettingsUiState(isSending = true, failureCode = null)
    }

    private suspend fun completeOperation(effect: DeviceSettingsUiEffect) {
        mutableUiState.value = DeviceSettingsUiState(isSending = false, failureCode = null)
        mutableUiEffect.emit(effect)
    }

    /**
     * The failure code goes both into uiState, where it stays until the next operation begins, and
     * into a one-shot ShowFailure effect.
     */
    private suspend fun failOperation(errorCode: String) {
        mutableUiState.value = DeviceSettingsUiState(isSending = false, failureCode = errorCode)
        mutableUiEffect.emit(DeviceSettingsUiEffect.ShowFailure(errorCode))
    }
}
