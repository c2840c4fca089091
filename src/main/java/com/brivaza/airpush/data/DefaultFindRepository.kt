package com.brivaza.airpush.data

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceCommand
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceSummary
import com.brivaza.airpush.core.model.FindLocationSource
import com.brivaza.airpush.core.model.FindSyncState
import com.brivaza.airpush.core.model.LocationPoint
import com.brivaza.airpush.core.model.LocationSnapshot
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.VerifiedDeviceMessage
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeviceRepository
import com.brivaza.airpush.domain.FindRepository

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Finds the selected car: asks the connected car for its location (loc_req), keeps the replies in
 * FindLocationHistoryStore and publishes the target's last stored location, which stays readable
 * after the link drops. Target changes, car messages and history reads run under syncMutex.
 */
class DefaultFindRepository(
    context: Context,
    private val connectionRepository: ConnectionRepository,
    private val deviceRepository: DeviceRepository,
    protocolMessages: Flow<VerifiedDeviceMessage>,
    private val ioDispatcher: CoroutineDispatcher,
) : FindRepository {
    private val historyStore = FindLocationHistoryStore(context.applicationContext)
    private val repositoryScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val syncMutex = Mutex()
    /**
     * Bumped on every target change; work started for an older revision does not publish.
     */
    private val targetRevision = AtomicLong(0L)
    /**
     * Bumped whenever a history row is written, so the find page rereads the trajectory.
     */
    private val historyRevision = AtomicLong(0L)
    private val ringGeneration = AtomicLong(0L)
    private val pendingRequest = AtomicReference<PendingLocationRequest?>(null)
    private val bluetoothLocationStatus = AtomicReference<BluetoothLocationStatus?>(null)
    /**
     * The device whose location is published; only resolveTarget changes it.
     */
    private var activeDeviceId = ""
    /**
     * Set from connection states: the id the last Connected state confirmed, and whether a
     * Connecting state has started a selection not confirmed yet.
     */
    @Volatile private var confirmedDeviceId = ""
    @Volatile private var hasUnconfirmedSelection = false

    private val mutableLocationState = MutableStateFlow(
        LocationSnapshot("", null, false, null, FindSyncState(null, null, 0L, 0L))
    )
    override val locationState: StateFlow<LocationSnapshot> = mutableLocationState.asStateFlow()

    init {
        repositoryScope.launch { ProtocolMessageCollector(protocolMessages, this@DefaultFindRepository)(this) }
        repositoryScope.launch {
            // Selection and history changes re-emit the connection state, so the target follows
            // the selected device too.
            combine(
                connectionRepository.connectionState,
                deviceRepository.selectedDevice,
                deviceRepository.deviceHistory,
                ConnectionStateSelector()::invoke,
            ).collect(ConnectionStateCollector(this@DefaultFindRepository, Ref.ObjectRef()))
        }
    }

    override suspend fun requestLocation(traceId: String): OperationResult<LocationSnapshot> =
        withContext(ioDispatcher) {
            val request = syncMutex.withLock {
                try {
                    resolveTarget()
                    publishCache()
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    logStorageFailure(throwable)
                    return@withContext failure("find_storage_failed", canRetry = true)
                }
                connectedTargetFailure()?.let { return@withContext it }
                // A newer request replaces the pending one, whose timeout then does nothing.
                PendingLocationRequest(
                    activeDeviceId,
                    targetRevision.get(),
                    SystemClock.elapsedRealtime() + LOCATION_TIMEOUT_MILLIS,
                ).also(pendingRequest::set)
            }
            if (connectionRepository.sendCommandToDevice(DeviceCommand.RequestLocation, request.deviceId)
                    .isFailure
            ) {
                pendingRequest.compareAndSet(request, null)
                Log.w(TAG, "event=find_location_request_failed trace_id=$traceId")
                return@withContext failure("find_device_not_connected", canRetry = true)
            }
            repositoryScope.launch { PendingLocationTimeout(request, this@DefaultFindRepository)(this) }
            Log.i(TAG, "event=find_location_requested trace_id=$traceId")
            // The reply arrives later through protocolMessages and updates locationState.
            OperationResult.Success(mutableLocationState.value)
        }

    override suspend fun trajectory(
        days: Int,
        traceId: String,
    ): OperationResult<List<LocationPoint>> = withContext(ioDispatcher) { loadTrajectory(days, traceId) }

    override suspend fun setRing(isEnabled: Boolean, traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            val deviceId = syncMutex.withLock {
                resolveTarget()
                connectedTargetFailure()?.let { return@withContext it }
                activeDeviceId
            }
            if (connectionRepository.sendCommandToDevice(DeviceCommand.SetRing(isEnabled), deviceId).isFailure) {
                Log.w(TAG, "event=find_ring_failed trace_id=$traceId")
                return@withContext failure("find_device_not_connected", canRetry = true)
            }
            val generation = ringGeneration.incrementAndGet()
            mutableLocationState.update {
                if (isCurrentMessageTarget(it, deviceId)) it.copy(isRingEnabled = isEnabled) else it
            }
            if (isEnabled) repositoryScope.launch { clearRingAfterDelay(generation) }
            Log.i(TAG, "event=find_ring_set trace_id=$traceId enabled=$isEnabled")
            OperationResult.Success(Unit)
        }

    private suspend fun loadTrajectory(
        days: Int,
        traceId: String,
    ): OperationResult<List<LocationPoint>> {
        // Only 1, 3 or 7 days are accepted; any other range fails with no retry.
        if (days !in setOf(1, 3, 7)) return failure("find_range_unsupported", canRetry = false)
        return syncMutex.withLock {
            try {
                resolveTarget()
                val deviceId = activeDeviceId
                // The revision is read before the query so that a retarget during the read is caught
                // by the check below.
                val revision = targetRevision.get()
                val points = historyStore.query(deviceId, days)
                // The selected device may have changed while the history was being read.
                if (selectedIdentity() != deviceId || targetRevision.get() != revision) {
                    return@withLock failure("find_target_changed", canRetry = true)
                }
                publishCache()
                Log.i("AirPushFindRepository", "event=find_trajectory_loaded trace_id=$traceId days=$days")
                OperationResult.Success(points)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                logStorageFailure(throwable)
                failure("find_storage_failed", canRetry = true)
            }
        }
    }

    // Turns ringing off after 12 seconds unless a newer ring request has started since.
    private suspend fun clearRingAfterDelay(generation: Long) {
        delay(12_000)
        // Only the ring that scheduled this clear may turn it off; any newer ring request has changed
        // the generation, so this clear does nothing.
        if (ringGeneration.get() == generation) {
            mutableLocationState.update { it.copy(isRingEnabled = false) }
        }
    }

    /**
     * Trimmed; blank and "car-unknown" in any case count as no id.
     */
    private fun validIdentity(deviceId: String?): String? =
        deviceId?.trim()?.takeIf { it.isNotEmpty() && !it.equals("car-unknown", ignoreCase = true) }

    /**
     * The selected device's id. While a new selection is still connecting only the confirmed
     * device counts, so an id no Connected state has confirmed is never a target.
     */
    private fun selectedIdentity(): String {
        val selected = validIdentity(deviceRepository.selectedDevice.value?.deviceId).orEmpty()
        return if (hasUnconfirmedSelection && selected != confirmedDeviceId) "" else selected
    }

    /**
     * Moves to the selected device. A new target gets a new revision and an empty snapshot; the
     * old target's pending request and Bluetooth status are dropped.
     */
    private fun resolveTarget() {
        val deviceId = selectedIdentity()
        if (deviceId == activeDeviceId) return
        activeDeviceId = deviceId
        val revision = targetRevision.incrementAndGet()
        cancelPendingRequest()
        bluetoothLocationStatus.set(null)
        mutableLocationState.value = LocationSnapshot(
            deviceId, null, false, null, FindSyncState(null, null, revision, historyRevision.get())
        )
    }

    /**
     * Publishes the target's last stored location with the current Bluetooth status.
     */
    private fun publishCache() {
        val deviceId = activeDeviceId
        val stored = if (deviceId.isEmpty()) null else historyStore.localLatest(deviceId)
        val status = bluetoothLocationStatus.get()?.takeIf { it.deviceId == deviceId }
        mutableLocationState.update { current ->
            LocationSnapshot(
                deviceId = deviceId,
                point = stored?.point,
                isRingEnabled = isCurrentMessageTarget(current, deviceId) && current.isRingEnabled,
                address = stored?.address,
                sync = FindSyncState(
                    stored?.source, status?.failureCode, targetRevision.get(), historyRevision.get()
                ),
            )
        }
    }

    private fun isCurrentMessageTarget(snapshot: LocationSnapshot, deviceId: String): Boolean =
        snapshot.deviceId == deviceId && deviceId == activeDeviceId &&
            snapshot.sync.targetRevision == targetRevision.get()

    /**
     * Null when the target is the connected car, else the failure that says why not.
     */
    private fun connectedTargetFailure(): OperationResult.Failure? {
        val connected = connectionRepository.connectionState.value as? ConnectionState.Connected
            ?: return failure("find_device_not_connected", canRetry = true)
        val deviceId = validIdentity(connected.target.deviceId)
            ?: return failure("find_device_identity_missing", canRetry = false)
        return if (deviceId == activeDeviceId) null else failure("find_target_changed", canRetry = true)
    }

    private fun cancelPendingRequest() {
        pendingRequest.set(null)
    }

    /**
     * The car's reply to loc_req: {"t":"loc_info", "timestamp_millis", "latitude", "longitude",
     * "speed_kmh"?, "accuracy_meters"?, "address"?, "source"}, source being CAR_GNSS, CAR_FUSED or
     * CAR_NETWORK. Only the connected car that is the target is heard; savePoint refuses a source
     * or value out of range. A reply without coordinates reports find_bluetooth_no_fix.
     */
    private fun updateLocationMessage(message: VerifiedDeviceMessage) {
        val json = runCatching { JSONObject(message.payload) }.getOrNull() ?: return
        if (json.optString("t") != LOCATION_REPLY) return
        val deviceId = validIdentity(message.deviceId)
        val connected = connectionRepository.connectionState.value as? ConnectionState.Connected
        if (deviceId == null || deviceId != activeDeviceId ||
            deviceId != validIdentity(connected?.target?.deviceId)
        ) {
            Log.w(TAG, "event=find_location_reply_ignored reason=target")
            return
        }
        pendingRequest.get()?.takeIf { it.deviceId == deviceId }?.let { pendingRequest.compareAndSet(it, null) }
        if (json.isNull("latitude") || json.isNull("longitude")) {
            bluetoothLocationStatus.set(BluetoothLocationStatus(deviceId, "find_bluetooth_no_fix"))
        } else {
            val point = LocationPoint(
                json.optLong("timestamp_millis"),
                json.optDouble("latitude"),
                json.optDouble("longitude"),
                json.takeUnless { it.isNull("speed_kmh") }?.optDouble("speed_kmh"),
                json.takeUnless { it.isNull("accuracy_meters") }?.optDouble("accuracy_meters"),
            )
            val source = FindLocationSource.entries.firstOrNull { it.name == json.optString("source") }
            val address = json.optString("address").takeIf(String::isNotBlank)
            if (source != null && historyStore.savePoint(deviceId, point, address, source)) {
                historyRevision.incrementAndGet()
            }
            bluetoothLocationStatus.set(null)
        }
        publishCache()
    }

    private fun logStorageFailure(throwable: Exception) {
        Log.w(TAG, "event=find_storage_failed error_type=${throwable.javaClass.simpleName}")
    }

    private fun failure(code: String, canRetry: Boolean): OperationResult.Failure =
        OperationResult.Failure(OperationFailure(code, canRetry))

    /**
     * A Bluetooth failure of one device's location request, shown in its sync state.
     */
    class BluetoothLocationStatus(val deviceId: String, val failureCode: String)

    class PendingLocationRequest(
        val deviceId: String,
        val targetRevision: Long,
        val expiresElapsedMillis: Long,
    )

    private class ProtocolMessageCollector(
        private val protocolMessages: Flow<VerifiedDeviceMessage>,
        private val repository: DefaultFindRepository
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            protocolMessages.collect { message ->
                try {
                    // Shares syncMutex with connection handling so message and target updates never
                    // interleave.
                    repository.syncMutex.withLock {
                        repository.updateLocationMessage(message)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    repository.logStorageFailure(error)
                }
            }
        }
    }

    /**
     * Always returns the given connection unchanged; summary and list are ignored.
     */
    private class ConnectionStateSelector {
        suspend operator fun invoke(
            connection: ConnectionState,
            summary: DeviceSummary?,
            list: List<DeviceRecord>
        ): ConnectionState = connection
    }

    private class ConnectionStateCollector(
        private val repository: DefaultFindRepository,
        private val connectedIdentity: Ref.ObjectRef<String?>
    ) : FlowCollector<ConnectionState> {

        override suspend fun emit(value: ConnectionState) {
            // Null unless the state is Connected with a deviceId that validIdentity accepts.
            val nextConnectedIdentity = (value as? ConnectionState.Connected)
                ?.target
                ?.deviceId
                ?.let(repository::validIdentity)

            // A request is made only on a change to a new valid identity, so repeated Connected
            // emissions for one device do not re-request.
            val shouldRequestOnConnect =
                nextConnectedIdentity != null && nextConnectedIdentity !=
                    connectedIdentity.element

            connectedIdentity.element = nextConnectedIdentity

            when (value) {
                is ConnectionState.Connecting -> {
                    repository.hasUnconfirmedSelection = true
                }
                is ConnectionState.Connected -> {
                    repository.confirmedDeviceId =
                        repository.validIdentity(value.target.deviceId).orEmpty()
                    repository.hasUnconfirmedSelection = false
                }
                else -> Unit
            }

            repository.syncMutex.withLock {
                try {
                    // Leaving Connected drops any in-flight request and clears the Bluetooth status
                    // before the target is resolved again.
                    if (value !is ConnectionState.Connected) {
                        repository.cancelPendingRequest()
                        repository.bluetoothLocationStatus.set(null)
                    }

                    repository.resolveTarget()
                    repository.publishCache()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    repository.logStorageFailure(error)
                }
            }

            if (shouldRequestOnConnect) {
                repository.repositoryScope.launch {
                    val currentConnected =
                        repository.connectionRepository.connectionState.value as? ConnectionState.Connected
                    // Runs outside the mutex, so the live state is re-checked to skip the request if
                    // the device changed meanwhile.
                    if (repository.validIdentity(currentConnected?.target?.deviceId) ==
                        nextConnectedIdentity
                    ) {
                        repository.requestLocation("find_connection_confirmed")
                    }
                }
            }
        }
    }

    private class PendingLocationTimeout(
        private val request: DefaultFindRepository.PendingLocationRequest,
        private val repository: DefaultFindRepository
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            // Time left until expiry, clamped at zero so an already expired request fires at once.
            val waitMillis =
                (request.expiresElapsedMillis - SystemClock.elapsedRealtime())
                    .coerceAtLeast(0L)
            delay(waitMillis)
            repository.syncMutex.withLock {
                val currentConnected =
                    repository.connectionRepository.connectionState.value as? ConnectionState.Connected
                // compareAndSet times out only the request still pending; one already replaced or
                // cleared is left alone.
                if (repository.pendingRequest.compareAndSet(request, null) &&
                    repository.targetRevision.get() == request.targetRevision &&
                    repository.selectedIdentity() == request.deviceId &&
                    repository.validIdentity(currentConnected?.target?.deviceId) ==
                    request.deviceId
                ) {
                    repository.bluetoothLocationStatus.set(
                        DefaultFindRepository.BluetoothLocationStatus(request.deviceId, "find_bluetooth_timeout")
                    )
                    repository.mutableLocationState.update { snapshot ->
                        if (repository.isCurrentMessageTarget(snapshot, request.deviceId)) {
                            snapshot.copy(
                                sync = snapshot.sync.copy(
                                    failureCode = "find_bluetooth_timeout"
                                )
                            )
                        } else {
                            snapshot
                        }
                    }
                    Log.w("AirPushFindRepository", "event=find_location_request_timeout")
                }
            }
        }
    }

    private companion object {
        const val TAG = "AirPushFindRepository"
        const val LOCATION_REPLY = "loc_info"
        const val LOCATION_TIMEOUT_MILLIS = 15_000L
    }
}
