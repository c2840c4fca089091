/*
 * Implements the connection repository by handing each call to a shared device link object, a
 * connection service, a high-speed Wi-Fi link and a GPS controller. Each suspend call moves to the
 * injected IO dispatcher, and most turn exceptions into a Result instead of throwing. Construction
 * initializes the shared link, registers a service disconnect handler that runs the release
 * coroutine for a given generation, and starts collecting connection state in a long-lived scope.
 * Commands become small versioned JSON payloads before sending. Releasing a connection pauses GPS
 * and business traffic, then finishes the hand-over under a three-second deadline that
 * cancellation cannot cut short.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceCommand
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.DisconnectReason
import com.brivaza.airpush.core.model.GpsShareState
import com.brivaza.airpush.core.model.HighSpeedConnectionState
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.SystemWifiPreparation
import com.brivaza.airpush.domain.ConnectionRepository
import com.brivaza.airpush.domain.DeviceHistoryGateway
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class DeviceLinkConnectionRepository(
    context: Context,
    internal val sessionCoordinator: SessionCoordinator,
    internal val highSpeedLink: DeviceHighSpeedLink,
    internal val gpsController: DeviceLinkGpsController,
    internal val hasBackgroundConnectionConsent: () -> Boolean,
    internal val deviceHistoryGateway: DeviceHistoryGateway,
    internal val prepareForConnectionChange: suspend ((JSONObject) -> Boolean, Long) -> Unit,
    private val ioDispatcher: CoroutineDispatcher
) : ConnectionRepository {
    internal val applicationContext = context.applicationContext
    /**
     * The SupervisorJob keeps one failed child from cancelling the others. This scope runs on the
     * Default dispatcher, not the injected IO dispatcher.
     */
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val connectionChangeMutex = Mutex()

    /**
     * Connection state is read from the shared link object rather than held here, so every
     * repository instance observes the same flow.
     */
    override val connectionState: StateFlow<ConnectionState> = AirPushDeviceLink.connectionState
    override val highSpeedConnectionState: StateFlow<HighSpeedConnectionState> = highSpeedLink.connectionState
    override val highSpeedStatusMessages: Flow<String> = highSpeedLink.statusMessages
    override val gpsShareState: StateFlow<GpsShareState> = gpsController.state

    init {
        AirPushDeviceLink.initialize(applicationContext)
        // The service passes a generation number, and the release runs on the IO dispatcher with
        // this repository and that generation.
        AirPushConnectionService.registerDisconnectHandler { generation: Long ->
            withContext(ioDispatcher) { DeviceLinkReleaseCoroutine(this@DeviceLinkConnectionRepository, generation)(this) }
        }
        // The collector gets both the repository and the launched coroutine's scope, and it lives
        // for as long as the repository scope does.
        repositoryScope.launch {
            connectionState.collect(DeviceLinkConnectionStateCollector(this@DeviceLinkConnectionRepository, this))
        }
    }

    override suspend fun connectBluetooth(target: DeviceTarget): Result<Unit> = withContext(ioDispatcher) {
        DeviceLinkConnectBluetoothCoroutine(target, this@DeviceLinkConnectionRepository)(this)
    }

    /**
     * On Android 12 and later, classic Bluetooth needs only BLUETOOTH_CONNECT, while other
     * transports also need BLUETOOTH_SCAN. Older versions need fine location instead. Every
     * permission in the chosen list must be granted.
     */
    internal fun hasBluetoothPermissions(target: DeviceTarget): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (target.transport == LinkTransport.BLUETOOTH_CLASSIC) {
                listOf(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            }
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all { permission ->
            applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    internal suspend fun releaseCurrentConnection(generation: Long) {
        // The sender is captured before business traffic is suspended, so the old connection can
        // still be sent notices during the hand-over.
        val sendToOldConnection = AirPushDeviceLink.captureSender()
        gpsController.pauseForConnectionChange()
        AirPushDeviceLink.suspendBusiness()
        // The deadline uses elapsedRealtime, which does not jump with wall-clock changes. If it
        // reads 10000 here, the hand-over must finish by 13000.
        val deadline = SystemClock.elapsedRealtime() + CONNECTION_STOP_TIMEOUT_MILLIS
        // Finish the hand-over even if the caller is cancelled, bounded by the deadline.
        withContext(ioDispatcher + NonCancellable) {
            // Without a sender for the old connection, notices to it count as not delivered.
            releaseCurrentConnection(sendToOldConnection ?: { false }, deadline, generation)
        }
    }

    /**
     * Waits up to 45 seconds for Wi-Fi association and returns the link's own Result unchanged.
     */
    override suspend fun connectWifi(): Result<Unit> = withContext(ioDispatcher) {
        highSpeedLink.ensureWifiAssociated(WIFI_ASSOCIATE_TIMEOUT_MILLIS)
    }

    override suspend fun prepareSystemWifiConnection(): Result<SystemWifiPreparation> =
        withContext(ioDispatcher) { highSpeedLink.prepareSystemWifiConnection(WIFI_ASSOCIATE_TIMEOUT_MILLIS) }

    override suspend fun resumeSystemWifiConnection(requestId: Long): Result<Unit> =
        withContext(ioDispatcher) {
            highSpeedLink.resumeSystemWifiConnection(requestId, WIFI_ASSOCIATE_TIMEOUT_MILLIS)
        }

    /**
     * Not a suspend function, so it runs on the caller's thread without switching dispatchers.
     */
    override fun cancelSystemWifiConnection(requestId: Long, hasFailed: Boolean) =
        highSpeedLink.cancelSystemWifiConnection(requestId, hasFailed)

    /**
     * An exception from close becomes a failed Result, and the event is logged only on success.
     */
    override suspend fun disconnectWifi(): Result<Unit> = withContext(ioDispatcher) {
        runCatching { highSpeedLink.close() }
            .onSuccess { Log.i(TAG, "event=wifi_disconnected") }
    }

    /**
     * Stops the connection service and waits for it to stop. The log records only the trace id,
     * the lowercased reason name and, on failure, the exception class name.
     */
    override suspend fun disconnect(reason: DisconnectReason, traceId: String): Result<Unit> =
        withContext(ioDispatcher) {
            runCatching {
                AirPushConnectionService.stopAndAwait(applicationContext)
            }.onSuccess {
                Log.i(
                    TAG,
                    "event=connection_disconnect_requested trace_id=$traceId reason=${reason.name.lowercase()}"
                )
            }.onFailure { failure ->
                Log.w(
                    TAG,
                    "event=connection_disconnect_failed trace_id=$traceId error_type=${failure.javaClass.simpleName}"
                )
            }
        }

    /**
     * A false return from send becomes an IllegalStateException with the message
     * device_link_not_connected, which runCatching turns into a failed Result.
     */
    override suspend fun sendCommand(command: DeviceCommand): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            if (!AirPushDeviceLink.send(command.toPayload())) {
                error("device_link_not_connected")
            }
        }
    }

    override suspend fun sendCommandToDevice(
        command: DeviceCommand,
        expectedDeviceId: String
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            // A false return here is reported as a changed target, meaning the currently linked
            // device did not match the expected id.
            if (!AirPushDeviceLink.sendToDevice(command.toPayload(), expectedDeviceId)) {
                error("device_link_target_changed")
            }
        }
    }

    /**
     * Every built payload carries version 1 under "v" and a type tag under "t". SendJson skips
     * this envelope and uses its payload as given.
     */
    private fun DeviceCommand.toPayload(): JSONObject {
        return when (this) {
            is DeviceCommand.SendText -> JSONObject()
                .put("v", 1)
                .put("t", "text")
                .put("text", text)
            is DeviceCommand.ShareWebLink -> JSONObject()
                .put("v", 1)
                .put("t", "share_web_link")
                .put("messageId", messageId)
                .put("url", url)
                .put("timestamp", timestamp)
                .apply {
                    // A null or blank title leaves out the title key entirely, and a title such as
                    // "  Hi " is sent as "Hi".
                    val trimmedTitle = title?.trim().orEmpty()
                    if (trimmedTitle.isNotEmpty()) {
                        put("title", trimmedTitle)
                    }
                }
            is DeviceCommand.SendJson -> JSONObject(payload)
            DeviceCommand.RequestDeviceInfo -> JSONObject().put("v", 1).put("t", "dev_info")
            DeviceCommand.RequestLocation -> JSONObject().put("v", 1).put("t", "loc_req")
            is DeviceCommand.SetRing -> JSONObject()
                .put("v", 1)
                .put("t", if (isEnabled) "ring" else "ring_stop")
            DeviceCommand.FetchLog -> JSONObject().put("v", 1).put("t", "log_fetch")
            DeviceCommand.UploadLog -> JSONObject().put("v", 1).put("t", "log_upload")
        }
    }

    override suspend fun setGpsSharingEnabled(isEnabled: Boolean): Result<Unit> = withContext(ioDispatcher) {
        runCatching { gpsController.setFeatureEnabled(isEnabled) }
    }

    /**
     * The service learns the foreground state before the GPS controller does. Exceptions are not
     * wrapped here and reach the caller.
     */
    override suspend fun setForeground(isForeground: Boolean) {
        withContext(ioDispatcher) {
            AirPushConnectionService.setAppInForeground(isForeground)
            gpsController.setForeground(isForeground)
        }
    }

    private companion object {
        const val TAG = "AirPushConnectionRepo"
        /**
         * Bounds how long the release hand-over may run after it starts.
         */
        const val CONNECTION_STOP_TIMEOUT_MILLIS = 3000L
        const val WIFI_ASSOCIATE_TIMEOUT_MILLIS = 45000L
    }

}
