/*
 * Keeps the selected device, the nearby scan results, the connection history and the device
 * setting events as observable flows, and turns connection changes and raw device messages into
 * updates of them. Three collectors started at construction drive most state: connection states
 * feed updateConnection, raw link messages feed updateDeviceMessage, and verified messages go to a
 * separate collector. Scans, history writes and log requests share mutable fields, each guarded by
 * its own lock object. A log download needs two calls in order: requestLog registers a single
 * active LogRequest and waits for its URL, then downloadLog consumes that request and ends it.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceCommand
import com.brivaza.airpush.core.model.DeviceDetails
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSetting
import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.DeviceSoftwareUpdateInfo
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.DeviceWifiNetwork
import com.brivaza.airpush.core.model.DisconnectReason
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeviceHistoryGateway
import com.brivaza.airpush.domain.DeviceRepository
import com.brivaza.airpush.domain.DeviceSupportGateway
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.CancellationException
import kotlin.coroutines.resume
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class DeviceLinkDeviceRepository(
    private val connectionRepository: ConnectionRepository,
    private val deviceHistoryGateway: DeviceHistoryGateway,
    internal val deviceSupportGateway: DeviceSupportGateway,
    private val ioDispatcher: CoroutineDispatcher
) : DeviceRepository {
    /**
     * Holds at most one log request at a time; it is read and replaced only under logLock, and the
     * check-then-set in requestLog makes a second request fail as busy.
     */
    internal var activeLogRequest: LogRequest? = null
    /**
     * Guards activeLogRequest and the mutable fields of LogRequest; internal so that the
     * package-level log code can lock the same object.
     */
    internal val logLock = Any()
    /**
     * SupervisorJob keeps one failed child, such as a message collector, from cancelling its
     * siblings or later launched log work.
     */
    private val repositoryScope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mutableSelectedDevice = MutableStateFlow<DeviceSummary?>(null)
    private val mutableNearbyDevices = MutableStateFlow<List<DeviceTarget>>(emptyList())
    private val mutableDeviceHistory = MutableStateFlow<List<DeviceRecord>>(emptyList())
    /**
     * tryEmit in updateSettingMessage and emit in requestLog both go here; once 16 events wait for
     * a slow subscriber, tryEmit returns false and that event is dropped.
     */
    private val mutableSettingEvents = MutableSharedFlow<DeviceSettingEvent>(extraBufferCapacity = 16)

    /**
     * Callback that ends the scan now registered as active; scanNearby replaces it and
     * cancelScanNearby calls it, always while holding scanLock.
     */
    private var cancelActiveScan: (() -> Unit)? = null
    /**
     * Each new or cancelled scan bumps this, so callbacks of an older scan see a mismatch and do
     * nothing; for example a scan started at 3 is ignored once a later call sets it to 4.
     */
    private var scanGeneration: Long = 0L
    /**
     * Set only after a load succeeds, so a failed load is tried again on the next call of
     * ensureHistoryLoaded.
     */
    private var isHistoryLoaded = false

    /**
     * Last raw setting message that was emitted; a repeated identical message is dropped, except
     * for WebCast state updates.
     */
    private var lastSettingMessage = ""

    private val scanLock = Any()
    private val historyLock = Any()

    override val selectedDevice: StateFlow<DeviceSummary?> = mutableSelectedDevice.asStateFlow()
    override val nearbyDevices: StateFlow<List<DeviceTarget>> = mutableNearbyDevices.asStateFlow()
    override val deviceHistory: StateFlow<List<DeviceRecord>> = mutableDeviceHistory.asStateFlow()
    override val settingEvents: SharedFlow<DeviceSettingEvent> = mutableSettingEvents.asSharedFlow()

    init {
        // History is loaded before connection states are collected, so the first Connected state
        // is merged into the stored history rather than into an empty list.
        repositoryScope.launch {
            ensureHistoryLoaded()
            connectionRepository.connectionState.collect(::updateConnection)
        }
        repositoryScope.launch { AirPushDeviceLink.messages.collect(::updateDeviceMessage) }
        repositoryScope.launch {
            // Verified messages are handled by a separate collector object that gets this scope
            // and this repository.
            AirPushDeviceLink.verifiedMessages.collect(VerifiedDeviceMessageCollector(this, this@DeviceLinkDeviceRepository))
        }
    }

    /**
     * Loads stored history once under historyLock; on failure it only logs and leaves the flow
     * empty so a later caller can try again.
     */
    private fun ensureHistoryLoaded() {
        synchronized(historyLock) {
            if (isHistoryLoaded) return
            deviceHistoryGateway.loadHistory().fold(
                onSuccess = {
                    mutableDeviceHistory.value = it
                    isHistoryLoaded = true
                },
                onFailure = { error ->
                    Log.w(
                        TAG,
                        "event=device_history_load_failed error_type=${error.javaClass.simpleName}"
                    )
                }
            )
        }
    }

    /**
     * Starts a device scan and suspends until it ends on its own, fails, or is replaced or
     * cancelled, returning the devices found so far. Only the latest caller owns the scan:
     * starting a new one ends the previous one with its current snapshot.
     */
    override suspend fun scanNearby(
        durationMillis: Long,
        traceId: String,
        targetAddress: String?
    ): OperationResult<List<DeviceTarget>> {
        // Fails fast when the caller is already cancelled, before the generation is bumped and the
        // visible list cleared.
        currentCoroutineContext().ensureActive()
        // Ending the previous scan, bumping the generation and clearing the list happen under one
        // lock, so no callback of the old scan can slip in between.
        val requestGeneration = synchronized(scanLock) {
            cancelActiveScan?.invoke()
            scanGeneration += 1L
            mutableNearbyDevices.value = emptyList()
            scanGeneration
        }
        return withContext(ioDispatcher) {
            currentCoroutineContext().ensureActive()
            // Another scanNearby or cancelScanNearby may have run while switching dispatchers;
            // then this request is stale and quietly returns an empty list.
            if (synchronized(scanLock) { scanGeneration != requestGeneration }) {
                return@withContext OperationResult.Success(emptyList())
            }
            ensureHistoryLoaded()
            currentCoroutineContext().ensureActive()
            suspendCancellableCoroutine<OperationResult<List<DeviceTarget>>> { continuation ->
                val finished = AtomicBoolean(false)
                // Keeps the first-seen order of devices; it has its own lock because snapshot is
                // read from complete as well as from the device callback.
                val discovered = linkedMapOf<String, DeviceTarget>()
                // Declared lateinit because complete compares against it by identity while the
                // callback itself calls complete.
                lateinit var cancelOwnedScan: () -> Unit
                fun snapshot(): List<DeviceTarget> =
                    synchronized(discovered) { discovered.values.toList() }

                // Resumes the caller exactly once; the compareAndSet makes late calls from onDone,
                // onError, cancellation or replacement no-ops.
                fun complete(result: OperationResult<List<DeviceTarget>>, stopScan: Boolean) {
                    synchronized(scanLock) {
                        if (!finished.compareAndSet(false, true)) return
                        // Shared state is touched only while this scan is still the registered
                        // one; after replacement the list and the link belong to the newer scan.
                        if (cancelActiveScan === cancelOwnedScan) {
                            cancelActiveScan = null
                            // A scan that ended on its own is only stopped once nobody waits for it.
                            val releaseScan = stopScan || !continuation.isActive
                            // A failure also clears the visible list, while a natural finish with
                            // a waiting caller keeps the found devices on screen.
                            if (releaseScan || result is OperationResult.Failure) {
                                mutableNearbyDevices.value = emptyList()
                            }
                            if (releaseScan) {
                                AirPushDeviceLink.cancelScanDevices(traceId)
                            }
                        }
                    }
                    // Resumed outside the lock; a resume on an already cancelled continuation is
                    // ignored by the coroutine library.
                    continuation.resume(result)
                }
                // Used for replacement, cancellation and early exits; it reports the current
                // snapshot as a success and asks for the scan to be stopped.
                cancelOwnedScan = {
                    complete(OperationResult.Success(snapshot()), stopScan = true)
                }
                // Registers this scan only if no newer generation started and the caller is still
                // waiting; otherwise the scan is never started.
                val isRegistered = synchronized(scanLock) {
                    val active = scanGeneration == requestGeneration && continuation.isActive
                    if (active) {
                        cancelActiveScan = cancelOwnedScan
                    }
                    active
                }
                // Not registered, so cancelActiveScan is not ours; complete then only resumes the
                // caller and leaves the shared list and link alone.
                if (!isRegistered) {
                    cancelOwnedScan()
                    return@suspendCancellableCoroutine
                }
                // Caller cancellation ends the scan through the same path; because the
                // continuation is no longer active, complete stops the link scan.
                continuation.invokeOnCancellation { cancelOwnedScan() }
                // The same four checks run again because cancellation or a newer scan may have
                // happened between registration and starting the link scan.
                val requested = synchronized(scanLock) {
                    if (
                        scanGeneration != requestGeneration ||
                        finished.get() ||
                        cancelActiveScan !== cancelOwnedScan ||
                        !continuation.isActive
                    ) {
                        cancelOwnedScan()
                        return@suspendCancellableCoroutine
                    }
                    AirPushDeviceLink.scanDevices(
                        durationMillis = durationMillis,
                        scanId = traceId,
                        targetAddress = targetAddress,
                        onDevice = { target ->
                            synchronized(scanLock) {
                                // Late device callbacks from a finished or replaced scan are
                                // dropped here, so they cannot overwrite a newer scan's list.
                                if (
                                    scanGeneration != requestGeneration ||
                                    finished.get() ||
                                    cancelActiveScan !== cancelOwnedScan ||
                                    !continuation.isActive
                                ) {
                                    return@synchronized
                                }
                                // Copies the device id from a history record with the same
                                // transport and the same address in any letter case; with no match
                                // deviceId becomes null.
                                val historicalRecord = mutableDeviceHistory.value.firstOrNull {
                                    it.transport == target.transport &&
                                        it.address.equals(target.address, ignoreCase = true)
                                }
                                val enrichedTarget = target.copy(
                                    deviceId = historicalRecord?.deviceId
                                )
                                val devices = synchronized(discovered) {
                                    // Keyed by transport plus upper-cased address, so the same
                                    // device reported in different letter cases replaces one entry
                                    // instead of adding two.
                                    discovered["${target.transport}:${target.address.uppercase(Locale.ROOT)}"] =
                                        enrichedTarget
                                    discovered.values.toList()
                                }
                                // Publishes the whole list after each device so observers see
                                // results while the scan is still running.
                                mutableNearbyDevices.value = devices
                            }
                        },
                        onDone = {
                            complete(
                                OperationResult.Success(snapshot()),
                                stopScan = false
                            )
                        },
                        onError = {
                            Log.w(
                                TAG,
                                "event=device_scan_failed trace_id=$traceId " +
                                    "reason=sdk_failure"
                            )
                            complete(
                                failure("device_scan_start_failed", canRetry = true),
                                stopScan = true
                            )
                        }
                    )
                }
                // scanDevices reported that it did not start; the caller gets a retryable failure
                // and the link scan is stopped.
                if (!requested) {
                    Log.w(
                        TAG,
                        "event=device_scan_failed trace_id=$traceId " +
                            "reason=scan_not_started"
                    )
                    complete(
                        failure("device_scan_not_started", canRetry = true),
                        stopScan = true
                    )
                }
            }
        }
    }

    /**
     * Bumping the generation before calling the callback also stops a scanNearby that has not
     * registered yet, because its later checks see the new generation.
     */
    override fun cancelScanNearby() {
        synchronized(scanLock) {
            scanGeneration += 1L
            cancelActiveScan?.invoke()
            mutableNearbyDevices.value = emptyList()
        }
    }

    /**
     * Asks the history gateway for classic paired devices and maps known error messages to failure
     * codes; any other message becomes device_paired_load_failed.
     */
    override suspend fun pairedClassicDevices(
        traceId: String
    ): OperationResult<List<DeviceTarget>> =
        withContext(ioDispatcher) {
            deviceHistoryGateway.pairedClassicDevices().fold(
                onSuccess = { OperationResult.Success(it) },
                onFailure = { error ->
                    if (error is CancellationException) throw error
                    val code = when (error.message) {
                        "bluetooth_permission_denied" -> "bluetooth_permission_denied"
                        "bluetooth_unsupported" -> "device_paired_bluetooth_unsupported"
                        "bluetooth_disabled" -> "device_paired_bluetooth_disabled"
                        else -> "device_paired_load_failed"
                    }
                    Log.w(
                        TAG,
                        "event=paired_devices_load_failed trace_id=$traceId reason=$code " +
                            "error_type=${error.javaClass.simpleName}"
                    )
                    failure(code, canRetry = true)
                }
            )
        }

    /**
     * Removes every history record with this address, in any letter case and for every transport,
     * and saves the result.
     */
    override suspend fun removeHistory(
        address: String,
        traceId: String
    ): OperationResult<Unit> =
        withContext(ioDispatcher) {
            synchronized(historyLock) {
                val updated = mutableDeviceHistory.value.filterNot {
                    it.address.equals(address, ignoreCase = true)
                }
                saveHistory(updated, "device_history_removed", traceId)
            }
        }

    /**
     * Empties the history; the selected device is also cleared, but only when the write succeeded
     * and no connection is active.
     */
    override suspend fun clearHistory(traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            synchronized(historyLock) {
                val result = saveHistory(emptyList(), "device_history_cleared", traceId)
                if (result is OperationResult.Success &&
                    connectionRepository.connectionState.value == ConnectionState.Disconnected
                ) {
                    mutableSelectedDevice.value = null
                }
                result
            }
        }

    /**
     * Only sends a device info request; the returned summary is the one held before the request,
     * and the reply later updates it through updateDeviceMessage.
     */
    override suspend fun refresh(traceId: String): OperationResult<DeviceSummary> {
        return withContext(ioDispatcher) {
            val device = mutableSelectedDevice.value
                ?: return@withContext failure("device_not_connected", canRetry = true)
            // The connection repository result is a Kotlin Result here, so only isFailure is
            // checked.
            val result = connectionRepository.sendCommand(DeviceCommand.RequestDeviceInfo)
            if (result.isFailure) {
                Log.w(
                    TAG,
                    "event=device_refresh_failed trace_id=$traceId reason=request_not_sent"
                )
                return@withContext failure("device_request_not_sent", canRetry = true)
            }
            Log.i(TAG, "event=device_refresh_requested trace_id=$traceId")
            OperationResult.Success(device)
        }
    }

    /**
     * Builds the read-only settings from the selected device: up to two entries, and an empty list
     * when the version is blank or missing and storage is unknown.
     */
    override suspend fun settings(traceId: String): OperationResult<List<DeviceSetting>> {
        return withContext(ioDispatcher) {
            val device = mutableSelectedDevice.value
                ?: return@withContext failure(
                    "device_not_connected",
                    canRetry = true
                )
            val settings = buildList {
                device.softwareVersion?.takeIf(String::isNotBlank)?.let {
                    add(
                        DeviceSetting(
                            key = "software_version",
                            displayName = "AirPush",
                            value = it,
                            isEditable = false
                        )
                    )
                }
                device.storageAvailableBytes?.let {
                    add(
                        DeviceSetting(
                            key = "storage_available",
                            displayName = "Storage available",
                            value = it.toString(),
                            isEditable = false
                        )
                    )
                }
            }
            Log.i(
                TAG,
                "event=device_settings_loaded trace_id=$traceId count=${settings.size}"
            )
            OperationResult.Success(settings)
        }
    }

    override suspend fun updateSetting(
        command: DeviceSettingCommand,
        traceId: String
    ): OperationResult<Unit> =
        withContext(ioDispatcher) { com.brivaza.airpush.devicelink.updateSetting(command, this@DeviceLinkDeviceRepository, traceId) }

    override suspend fun checkSoftwareUpdate(traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) { updateSetting(DeviceSettingCommand.CheckSoftwareUpdate, traceId) }

    /**
     * Uploads the image through the support gateway, then sends the value it returns as the
     * wallpaper command; a failed upload is returned unchanged.
     */
    override suspend fun setWallpaper(
        contentUri: String,
        traceId: String
    ): OperationResult<Unit> =
        withContext(ioDispatcher) {
            // With no selected device or device id, an empty string is passed to the upload.
            val deviceId = mutableSelectedDevice.value?.deviceId.orEmpty()
            when (val upload = deviceSupportGateway.uploadWallpaper(contentUri, deviceId)) {
                is OperationResult.Success -> {
                    Log.i(TAG, "event=device_wallpaper_uploaded trace_id=$traceId")
                    updateSetting(DeviceSettingCommand.SetWallpaper(upload.value), traceId)
                }

                is OperationResult.Failure -> {
                    Log.w(
                        TAG,
                        "event=device_wallpaper_upload_failed trace_id=$traceId " +
                            "error_code=${upload.failure.code}"
                    )
                    upload
                }
            }
        }

    /**
     * Downloads the log whose URL a prior requestLog delivered; each request can be downloaded
     * once, because the finally block always ends it.
     */
    override suspend fun downloadLog(
        downloadUrl: String,
        traceId: String
    ): OperationResult<String> =
        withContext(ioDispatcher) {
            // Matches by URL, so a stale or unknown URL gets a non-retryable expired failure.
            val request = synchronized(logLock) {
                activeLogRequest?.takeIf { it.downloadUrl == downloadUrl }
            } ?: return@withContext failure("device_log_request_expired", canRetry = false)
            if (!isLogRequestCurrent(request)) {
                return@withContext failure("device_log_connection_lost", canRetry = true)
            }
            // Completed by the worker or with a cancelled failure by cancelLogRequest, whichever
            // comes first.
            val result = CompletableDeferred<OperationResult<String>>()
            synchronized(logLock) {
                // Rechecked under the lock because the request may have ended or another download
                // may have attached its result since the lookup.
                if (activeLogRequest !== request || request.downloadResult != null) {
                    return@withContext failure("device_log_request_expired", canRetry = false)
                }
                request.downloadResult = result
            }
            val worker = repositoryScope.launch { runDownloadLogWorker(downloadUrl, result, request) }
            try {
                // Waits for at most LOG_DOWNLOAD_TIMEOUT_MILLIS; a timeout becomes a retryable
                // failure instead of cancelling the caller.
                withTimeout(LOG_DOWNLOAD_TIMEOUT_MILLIS) { result.await() }
            } catch (e: TimeoutCancellationException) {
                failure("device_log_download_timeout", canRetry = true)
            } finally {
                // Ending the request completes any pending result and runs its close action, then
                // the worker is cancelled in case it is still running.
                cancelLogRequest(request.requestId)
                worker.cancel()
            }
        }

    /**
     * Ends the active request only when its id matches; clearing activeLogRequest first makes a
     * second call for the same id a no-op.
     */
    override fun cancelLogRequest(requestId: String) {
        val request = synchronized(logLock) {
            activeLogRequest?.takeIf { it.requestId == requestId }?.also { activeLogRequest = null }
        } ?: return
        // Cancelling the response wakes a requestLog waiting on it with a CancellationException,
        // which it reports as a lost connection.
        request.response.cancel(CancellationException("device_log_cancelled"))
        request.downloadResult?.complete(failure("device_log_cancelled", canRetry = false))
        // The close action is taken and cleared under the lock so it runs at most once, even when
        // cancel is called from several paths.
        val closeConnection = synchronized(logLock) {
            request.closeConnection.also { request.closeConnection = null }
        }
        if (closeConnection != null) {
            // Runs in the repository scope so the caller does not wait for the connection to
            // close.
            repositoryScope.launch { closeConnection() }
        }
    }

    /**
     * Sends a log fetch request to the connected, verified device and waits for its URL reply; on
     * success the request stays active for downloadLog, and on any other exit it is ended.
     */
    internal suspend fun requestLog(
        command: DeviceSettingCommand.FetchLog,
        requestId: String
    ): OperationResult<Unit> {
        // maxBytes must lie in 1..MAX_LOG_BYTES and the id must be 32 lowercase hex characters;
        // for example maxBytes 0 is rejected before anything is sent.
        if (command.maxBytes !in 1..MAX_LOG_BYTES || !LOG_REQUEST_ID.matches(requestId)) {
            return failure("device_log_invalid_request", canRetry = false)
        }
        // A usable device id comes only from a Connected state whose target id is not blank.
        val deviceId = (connectionRepository.connectionState.value as? ConnectionState.Connected)
            ?.target
            ?.deviceId
            ?.takeIf(String::isNotBlank)
            ?: return failure("device_not_connected", canRetry = true)
        val sender = AirPushDeviceLink.captureSender()
            ?: return failure("device_not_connected", canRetry = true)
        // The link generation is stored with the request; if the link reports a different
        // generation later, the request no longer counts as current.
        val generation = AirPushDeviceLink.verifiedGeneration(deviceId)
            ?: return failure("device_not_connected", canRetry = true)
        val request = LogRequest(requestId, deviceId, generation)
        synchronized(logLock) {
            if (activeLogRequest != null) {
                return failure("device_log_busy", canRetry = true)
            }
            activeLogRequest = request
        }
        // Becomes true only after the URL is stored, which tells the finally block to keep the
        // request for downloadLog.
        var isReadyForDownload = false
        try {
            val payload = JSONObject()
                .put("v", 1)
                .put("t", "log_fetch")
                .put("request_id", requestId)
                .put("maxBytes", command.maxBytes)
            if (!isLogRequestCurrent(request)) {
                return failure("device_request_not_sent", canRetry = true)
            }
            if (!sender(payload)) {
                return failure("device_request_not_sent", canRetry = true)
            }
            // Completed by receiveLogResponse; a TimeoutCancellationException from here is caught
            // first below, since it is also a CancellationException.
            val reply = withTimeout(LOG_FETCH_TIMEOUT_MILLIS) { request.response.await() }
            if (!isLogRequestCurrent(request)) {
                return failure("device_log_connection_lost", canRetry = true)
            }
            // A reply without success or without a URL becomes a failure, using the device's code
            // when it passed the LOG_FAILURE_CODE check.
            if (!reply.isSuccess || reply.downloadUrl.isBlank()) {
                return failure(reply.failureCode.ifBlank { "device_log_upload_failed" }, canRetry = true)
            }
            synchronized(logLock) {
                if (activeLogRequest !== request) {
                    return failure("device_log_request_expired", canRetry = false)
                }
                request.downloadUrl = reply.downloadUrl
                isReadyForDownload = true
            }
            // emit suspends while the event buffer is full rather than dropping the reply.
            mutableSettingEvents.emit(reply)
            return OperationResult.Success(Unit)
        } catch (e: TimeoutCancellationException) {
            return failure("device_log_response_timeout", canRetry = true)
        } catch (e: CancellationException) {
            // Rethrows when the caller itself was cancelled; otherwise the request was dropped.
            currentCoroutineContext().ensureActive()
            return failure("device_log_connection_lost", canRetry = true)
        } finally {
            if (!isReadyForDownload) {
                cancelLogRequest(requestId)
            }
        }
    }

    /**
     * Completes the pending log request only when device id, link generation and request_id all
     * match; other replies are ignored.
     */
    internal fun receiveLogResponse(deviceId: String, generation: Long, message: JSONObject) {
        val request = synchronized(logLock) {
            activeLogRequest?.takeIf {
                it.deviceId == deviceId &&
                    it.generation == generation &&
                    it.requestId == message.optString("request_id")
            }
        } ?: return
        if (!isLogRequestCurrent(request)) return
        request.response.complete(
            DeviceSettingEvent.LogAvailable(
                message.optBoolean("ok"),
                message.optString("url"),
                request.requestId,
                message.optString("error").takeIf { LOG_FAILURE_CODE.matches(it) }
                    ?: "device_log_upload_failed"
            )
        )
    }

    /**
     * A request is current while it is still the active one and the link's verified generation for
     * its device is unchanged.
     */
    internal fun isLogRequestCurrent(request: LogRequest): Boolean =
        synchronized(logLock) {
            activeLogRequest === request &&
                AirPushDeviceLink.verifiedGeneration(request.deviceId) == request.generation
        }

    /**
     * Sends feedback through the support gateway with the selected device id, or an empty id when
     * none is known, and returns the gateway result after logging it.
     */
    override suspend fun submitFeedback(
        feedbackText: String,
        contact: String,
        traceId: String
    ): OperationResult<Unit> =
        withContext(ioDispatcher) {
            val deviceId = mutableSelectedDevice.value?.deviceId.orEmpty()
            val feedback = deviceSupportGateway.submitFeedback(
                deviceId,
                feedbackText,
                contact
            )
            when (feedback) {
                is OperationResult.Success -> {
                    Log.i(TAG, "event=device_feedback_submitted trace_id=$traceId")
                }

                is OperationResult.Failure -> {
                    Log.w(
                        TAG,
                        "event=device_feedback_failed trace_id=$traceId " +
                            "error_code=${feedback.failure.code}"
                    )
                }
            }
            feedback
        }

    /**
     * Disconnects the current device on user request and drops it from history; with no
     * connection, or after a failure, nothing is done and success is returned.
     */
    override suspend fun unbind(traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            val target = when (val state = connectionRepository.connectionState.value) {
                ConnectionState.Disconnected -> {
                    return@withContext OperationResult.Success(Unit)
                }

                is ConnectionState.Failed -> {
                    return@withContext OperationResult.Success(Unit)
                }

                is ConnectionState.Connected -> state.target
                is ConnectionState.Connecting -> state.target
                    ?: return@withContext failure("device_connecting", canRetry = true)
            }
            val disconnect = connectionRepository.disconnect(DisconnectReason.USER_REQUEST, traceId)
            if (disconnect.isFailure) {
                Log.w(TAG, "event=device_unbind_failed trace_id=$traceId reason=disconnect_failed")
                return@withContext failure("device_unbind_failed", canRetry = true)
            }
            Log.i(TAG, "event=device_unbind_finished trace_id=$traceId")
            // History is kept for a non-classic target whose address starts with local- in any
            // case; every other target is removed, matching transport and address in any case.
            target.takeIf {
                it.transport == LinkTransport.BLUETOOTH_CLASSIC || !it.address
                    .startsWith("local-", ignoreCase = true)
            }?.let {
                // A failed history write is ignored here; unbind still reports success once the
                // disconnect succeeded.
                synchronized(historyLock) {
                    saveHistory(
                        records = mutableDeviceHistory.value.filterNot { recent ->
                            recent.transport == it.transport &&
                                recent.address.equals(it.address, ignoreCase = true)
                        },
                        eventName = "device_history_unbound",
                        traceId = traceId
                    )
                }
            }
            OperationResult.Success(Unit)
        }

    /**
     * Maps each connection state onto the selected device, keeping known details only when they
     * belong to the same device, and records successful connections in history.
     */
    internal fun updateConnection(state: ConnectionState) {
        val logRequest = synchronized(logLock) { activeLogRequest }
        // A log request tied to an older link generation is ended as soon as any new connection
        // state arrives.
        if (logRequest != null && !isLogRequestCurrent(logRequest)) {
            cancelLogRequest(logRequest.requestId)
        }
        val target = when (state) {
            is ConnectionState.Connected -> state.target
            is ConnectionState.Connecting -> state.target
            else -> null
        }
        // Keeps the previous summary when the new state has no target, or when address (any case)
        // and device id match, with null and empty ids treated as equal.
        val currentDevice = mutableSelectedDevice.value?.takeIf { device ->
            target == null ||
                (
                    device.address.equals(target.address, ignoreCase = true) &&
                        device.deviceId.orEmpty() == target.deviceId.orEmpty()
                    )
        }
        mutableSelectedDevice.value = when (state) {
            // On disconnect the last known device stays visible as not connected, or null when
            // there was none.
            ConnectionState.Disconnected -> currentDevice?.copy(
                isConnected = false
            )

            is ConnectionState.Connecting -> DeviceSummary(
                address = state.target?.address ?: currentDevice?.address,
                deviceId = state.target?.deviceId.orEmpty(),
                displayName = state.target?.displayName ?: currentDevice?.displayName
                    ?: DEFAULT_DEVICE_NAME,
                isConnected = false,
                softwareVersion = currentDevice?.softwareVersion,
                storageTotalBytes = currentDevice?.storageTotalBytes,
                storageAvailableBytes = currentDevice?.storageAvailableBytes,
                details = currentDevice?.details
            )

            is ConnectionState.Connected -> DeviceSummary(
                address = state.target.address,
                deviceId = state.target.deviceId.orEmpty(),
                displayName = state.target.displayName.takeIf(String::isNotBlank)
                    ?: currentDevice?.displayName ?: DEFAULT_DEVICE_NAME,
                isConnected = true,
                softwareVersion = currentDevice?.softwareVersion,
                storageTotalBytes = currentDevice?.storageTotalBytes,
                storageAvailableBytes = currentDevice?.storageAvailableBytes,
                details = currentDevice?.details
            )

            is ConnectionState.Failed -> currentDevice?.copy(isConnected = false)
        }
        // Only Connected states are written to history; Connecting and Failed are not.
        if (state is ConnectionState.Connected) recordConnectedDevice(state)
    }

    /**
     * Handles one raw device message: a device info reply updates the selected device, and every
     * other parsable message goes to updateSettingMessage; text that is not JSON is ignored.
     */
    internal fun updateDeviceMessage(rawMessage: String) {
        val json = runCatching { JSONObject(rawMessage) }.getOrNull() ?: return
        if (json.optString("t") != "dev_info_reply") {
            updateSettingMessage(json, rawMessage)
            return
        }
        // Device info is accepted only while connected, and only for the device the connection
        // expects.
        val connected = connectionRepository.connectionState.value
            as? ConnectionState.Connected
            ?: return
        val expected = connected.target
        // A blank id or the literal car-unknown becomes null, which then matches only a connected
        // target that has no device id.
        val deviceId = json.optString("deviceId").trim()
            .takeIf { it.isNotBlank() && !it.equals("car-unknown", ignoreCase = true) }
        if (deviceId != expected.deviceId) return
        val current = mutableSelectedDevice.value?.takeIf { device ->
            device.address.equals(expected.address, ignoreCase = true) &&
                device.deviceId.orEmpty() == expected.deviceId.orEmpty()
        }
        mutableSelectedDevice.value = DeviceSummary(
            address = expected.address,
            deviceId = expected.deviceId.orEmpty(),
            displayName = json.optString("name").takeIf(String::isNotBlank)
                ?: current?.displayName ?: DEFAULT_DEVICE_NAME,
            isConnected = connectionRepository.connectionState.value is ConnectionState.Connected,
            softwareVersion = json.optString("airpush").takeIf(String::isNotBlank)
                ?: current?.softwareVersion,
            storageTotalBytes = json.optPositiveLong("storageTotal") ?: current?.storageTotalBytes,
            storageAvailableBytes = json.optPositiveLong("storageFree")
                ?: current?.storageAvailableBytes,
            details = DeviceDetails(
                model = json.optString("model"),
                brand = json.optString("brand"),
                androidVersion = json.optString("android"),
                processor = json.optString("cpu"),
                screen = json.optString("screen"),
                ramAvailableBytes = json.optPositiveLong("ramAvail"),
                ramTotalBytes = json.optPositiveLong("ramTotal"),
                battery = json.optString("battery"),
                uptime = json.optString("uptime"),
                ipAddress = json.optString("ip"),
                serialNumber = json.optString("serial")
            )
        )
        // Copies the possibly new name into matching history records.
        updateHistoryDisplayName(mutableSelectedDevice.value)
        Log.i(
            TAG,
            "event=device_summary_updated has_version=${
                mutableSelectedDevice.value?.softwareVersion != null
            }"
        )
    }

    /**
     * Puts the connected device first in history, removing older records of the same transport
     * with the same address or the same non-null device id, and caps the list at
     * MAX_DEVICE_HISTORY.
     */
    private fun recordConnectedDevice(state: ConnectionState.Connected) {
        synchronized(historyLock) {
            // Low energy is preferred when both transports are present; a connection over neither
            // is not recorded.
            val transport = when {
                LinkTransport.BLUETOOTH_LOW_ENERGY in state.transports -> LinkTransport.BLUETOOTH_LOW_ENERGY
                LinkTransport.BLUETOOTH_CLASSIC in state.transports -> LinkTransport.BLUETOOTH_CLASSIC
                else -> return
            }
            val record = DeviceRecord(
                address = state.target.address,
                displayName = state.target.displayName,
                transport = transport,
                lastConnectedAtMillis = System.currentTimeMillis(),
                deviceId = state.target.deviceId
            )
            val updated = buildList {
                add(record)
                mutableDeviceHistory.value.filterNot {
                    it.transport == record.transport && (
                        it.address.equals(record.address, ignoreCase = true) ||
                            (record.deviceId != null && it.deviceId == record.deviceId)
                        )
                }.also(::addAll)
            }.take(MAX_DEVICE_HISTORY)
            saveHistoryWithoutTrace(updated, "device_history_recorded")
        }
    }

    /**
     * Renames history records with the device's address whose device id is null or equal to the
     * device's; records of another device at that address keep their name.
     */
    private fun updateHistoryDisplayName(device: DeviceSummary?) {
        synchronized(historyLock) {
            val address = device?.address ?: return
            val updated = mutableDeviceHistory.value.map {
                if (!it.address.equals(address, ignoreCase = true)) {
                    it
                } else if (it.deviceId == null || it.deviceId == device.deviceId) {
                    it.copy(displayName = device.displayName)
                } else {
                    it
                }
            }
            // Avoids a write and a log line when no name changed.
            if (updated != mutableDeviceHistory.value) {
                saveHistoryWithoutTrace(updated, "device_history_name_updated")
            }
        }
    }

    /**
     * Saves without a trace id and with no result for the caller; on success the flow takes the
     * list the gateway returns, not the one passed in.
     */
    private fun saveHistoryWithoutTrace(
        records: List<DeviceRecord>,
        eventName: String
    ) {
        deviceHistoryGateway.saveHistory(records).fold(
            onSuccess = { saved ->
                mutableDeviceHistory.value = saved
                Log.i(TAG, "event=$eventName count=${saved.size}")
            },
            onFailure = { error ->
                Log.w(
                    TAG,
                    "event=${eventName}_failed error_type=${error.javaClass.simpleName}"
                )
            }
        )
    }

    /**
     * Same save as saveHistoryWithoutTrace but reports a retryable device_history_write_failed to
     * the caller and logs the trace id.
     */
    private fun saveHistory(
        records: List<DeviceRecord>,
        eventName: String,
        traceId: String
    ): OperationResult<Unit> =
        deviceHistoryGateway.saveHistory(records).fold(
            onSuccess = {
                mutableDeviceHistory.value = it
                Log.i(TAG, "event=$eventName trace_id=$traceId count=${it.size}")
                OperationResult.Success(Unit)
            },
            onFailure = { error ->
                Log.w(
                    TAG,
                    "event=${eventName}_failed trace_id=$traceId " +
                        "error_type=${error.javaClass.simpleName}"
                )
                failure("device_history_write_failed", canRetry = true)
            }
        )

    /**
     * Maps a setting reply, chosen by its t field, to a setting event; unknown types and log_data
     * produce no event.
     */
    private fun updateSettingMessage(json: JSONObject, rawMessage: String) {
        val event = when (json.optString("t")) {
            "wifi_result" -> DeviceSettingEvent.WifiConnectionUpdated(
                isSuccess = json.optBoolean("ok"),
                message = json.optString("msg")
            )

            "wallpaper_result" -> DeviceSettingEvent.WallpaperUpdated(
                isSuccess = json.optBoolean("ok"),
                message = json.optString("msg")
            )

            "fota_info" -> DeviceSettingEvent.SoftwareUpdateAvailable(
                DeviceSoftwareUpdateInfo(
                    firmware = json.optString("firmware"),
                    releaseDate = json.optString("releaseDate").takeIf(String::isNotBlank)
                        ?: json.optString("date"),
                    deviceModel = json.optString("device"),
                    updateApp = json.optString("fotaApp"),
                    note = json.optString("note"),
                    hasUpdate = json.optBoolean("hasFota")
                )
            )

            "webcast_state" -> DeviceSettingEvent.WebCastStateUpdated(
                isSuccess = json.optBoolean("ok"),
                isInstalled = json.optBoolean("installed", true),
                isEnabled = json.optBoolean("on"),
                message = json.optString("msg")
            )

            "locale_result" -> DeviceSettingEvent.LocaleUpdated(
                isSuccess = json.optBoolean("ok"),
                message = json.optString("msg")
            )

            "dev_name_result" -> DeviceSettingEvent.DeviceNameUpdated(
                isSuccess = json.optBoolean("ok"),
                deviceName = json.optString("name")
            )

            "log_upload_result" -> DeviceSettingEvent.LogUploaded(json.optBoolean("ok"))

            "wifi_list" -> DeviceSettingEvent.WifiNetworksLoaded(
                isSuccess = json.optBoolean("ok"),
                failureCode = json.optString("err"),
                networks = buildList {
                    // A missing list gives an empty network list; entries that are not objects or
                    // have a blank s are skipped.
                    val array = json.optJSONArray("list") ?: return@buildList
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val ssid = item.optString("s")
                        if (ssid.isNotBlank()) {
                            add(
                                DeviceWifiNetwork(
                                    ssid = ssid,
                                    signalLevel = item.optInt("l"),
                                    isSecure = item.optInt("p") == 1,
                                    isKnown = item.optInt("k") == 1
                                )
                            )
                        }
                    }
                }
            )

            "fota_open_result" -> DeviceSettingEvent.SystemUpdateOpened(json.optBoolean("ok"))
            "log_data" -> return

            else -> return
        }
        // WebCast state updates are always emitted; other responses are skipped when the raw
        // message repeats the previous one.
        if (event !is DeviceSettingEvent.WebCastStateUpdated) {
            if (rawMessage == lastSettingMessage) return
            lastSettingMessage = rawMessage
        }
        // tryEmit does not suspend, since this runs inside a collector; when the buffer is full
        // the event is lost and only a warning is logged.
        if (!mutableSettingEvents.tryEmit(event)) {
            Log.w(TAG, "event=device_setting_event_dropped reason=buffer_full")
        }
    }

    /**
     * Gives each setting command a log event name; the when is exhaustive, so adding a command
     * type needs a new branch here.
     */
    internal fun DeviceSettingCommand.eventName(): String =
        when (this) {
            is DeviceSettingCommand.SetDeviceName -> "device_name_update"
            is DeviceSettingCommand.SetLocale -> "device_locale_update"
            DeviceSettingCommand.ScanWifi -> "device_wifi_scan"
            is DeviceSettingCommand.ConnectWifi -> "device_wifi_connect"
            is DeviceSettingCommand.FetchLog -> "device_log_fetch"
            DeviceSettingCommand.UploadLog -> "device_log_upload"
            DeviceSettingCommand.CheckSoftwareUpdate -> "device_update_check"
            DeviceSettingCommand.OpenSystemUpdate -> "device_update_open"
            is DeviceSettingCommand.SetWallpaper -> "device_wallpaper_update"
            DeviceSettingCommand.QueryWebCast -> "device_webcast_query"
            is DeviceSettingCommand.SetWebCast -> "device_webcast_update"
        }

    /**
     * Sends a JSON command as text over the connection and logs the outcome under the given event
     * name; a failed send becomes device_request_not_sent.
     */
    internal suspend fun sendCommand(
        command: JSONObject,
        eventName: String,
        traceId: String
    ): OperationResult<Unit> {
        val sendResult = connectionRepository.sendCommand(
            DeviceCommand.SendJson(command.toString())
        )
        return if (sendResult.isSuccess) {
            Log.i(TAG, "event=${eventName}_requested trace_id=$traceId")
            OperationResult.Success(Unit)
        } else {
            Log.w(
                TAG,
                "event=${eventName}_failed trace_id=$traceId reason=request_not_sent"
            )
            failure("device_request_not_sent", canRetry = true)
        }
    }

    /**
     * The JSON library's optLong returns 0 for a missing or unparsable value, so 0 and negative
     * values both become null here.
     */
    private fun JSONObject.optPositiveLong(name: String): Long? =
        optLong(name).takeIf { it > 0L }

    internal fun failure(code: String, canRetry: Boolean): OperationResult.Failure =
        OperationResult.Failure(
            OperationFailure(code = code, canRetry = canRetry)
        )

    /**
     * State of one log fetch: the reply deferred filled by receiveLogResponse, and the URL,
     * download result and close action set later; the mutable fields are changed under logLock.
     */
    internal class LogRequest(
        val requestId: String,
        val deviceId: String,
        val generation: Long
    ) {
        val response = CompletableDeferred<DeviceSettingEvent.LogAvailable>()
        var downloadUrl: String? = null
        var downloadResult: CompletableDeferred<OperationResult<String>>? = null
        // Taken and cleared by cancelLogRequest, which runs it once in the repository scope.
        var closeConnection: (() -> Unit)? = null
    }

    private companion object {
        private const val TAG = "AirPushDeviceRepository"
        private const val MAX_DEVICE_HISTORY = 20
        private const val DEFAULT_DEVICE_NAME = "AutoBox"
        private const val MAX_LOG_BYTES = 1_048_576
        private const val LOG_DOWNLOAD_TIMEOUT_MILLIS = 30_000L
        /**
         * The device gets 60 seconds to reply with a URL, while a download is given 30 seconds.
         */
        private const val LOG_FETCH_TIMEOUT_MILLIS = 60_000L

        /**
         * Request ids must be exactly 32 lowercase hex characters.
         */
        private val LOG_REQUEST_ID = Regex("[a-f0-9]{32}")
        /**
         * Device failure codes start with a lowercase letter and are at most 64 characters of
         * lowercase letters, digits and underscores.
         */
        private val LOG_FAILURE_CODE = Regex("[a-z][a-z0-9_]{0,63}")
    }
}
