/*
 * Manages one Bluetooth link to a car over BLE or Classic. It runs each connection through
 * transport start, a short-code authorization, a `dev_info` identity check, and then the Connected
 * state, after which authenticated messages go to the flows and to the listeners. Two counters
 * coordinate all of this: `connectionGeneration` marks queued callbacks, timeouts and GPS senders
 * as stale, and `transportGeneration` cuts off captured senders. State changes run on one owner
 * `HandlerThread`, while `ownershipLock` makes revoking exports atomic with respect to sender
 * capture on other threads. `connect` calls `initialize` itself, but `scanDevices` returns false
 * until `initialize` has run.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.ConnectionState
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.VerifiedDeviceMessage
import com.brivaza.airpush.domain.DevicePairingNameResult
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transform
import org.json.JSONObject

object AirPushDeviceLink {
    private const val TAG = "AirPushDeviceLink"
    /**
     * Undelivered messages are buffered for slow collectors up to this count. Because `_messages`
     * uses `DROP_OLDEST`, the 65th pending message evicts the oldest one instead of blocking.
     */
    private const val MESSAGE_BUFFER_CAPACITY = 64
    /**
     * The device must report `gps_share_v` of at least this value. For example, a reply carrying 1
     * leaves `isGpsSharingSupported` false and makes `captureGpsSender` return null.
     */
    private const val MIN_GPS_SHARING_VERSION = 2

    /**
     * Published while the user must confirm `shortCode`. `requestId` lets `cancelAuthorization`
     * and the authorization timeout act only on this prompt.
     */
    data class AuthorizationPrompt(val requestId: String, val shortCode: String)

    /**
     * Records the generation, transport and validated device id as read under `ownershipLock` at
     * the moment the message was accepted.
     */
    internal data class OwnedMessage(
        val generation: Long,
        val transport: LinkTransport,
        val payload: String,
        val deviceId: String?,
    )

    /**
     * A copy-on-write set lets `attach` and `detach` run from any thread while `notifyListeners`
     * iterates. Adding the same listener twice keeps a single entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val mutableConnectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    private val _authorizationPrompt = MutableStateFlow<AuthorizationPrompt?>(null)
    /**
     * This flow has no replay, so a collector only sees messages emitted after it starts
     * collecting.
     */
    private val _messages = MutableSharedFlow<OwnedMessage>(
        extraBufferCapacity = MESSAGE_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Guards only the lazy creation of the two clients in `initialize`.
     */
    private val initializationLock = Any()
    /**
     * Held while exports are revoked and generations bumped, and while senders, generations or
     * identity are read for callers. A capture therefore sees either the old connection whole or
     * the revoked state.
     */
    private val ownershipLock = Any()
    /**
     * Guards the single `deviceDiscovery` slot between callers, the owner thread and
     * `cancelScanDevices`.
     */
    private val discoveryLock = Any()
    /**
     * Incremented by `connect`, `suspendBusiness` and `close`. Every owner-thread callback and
     * timeout carries the value it was created under and does nothing once this has moved on.
     */
    private val connectionGeneration = AtomicLong(0)
    /**
     * Incremented only by `connect` and `close`, not by `suspendBusiness`. Senders captured
     * earlier compare against it, so they stop working when the transport is replaced or closed.
     */
    private val transportGeneration = AtomicLong(0)
    /**
     * A dedicated thread on which `runOnOwner` serializes connection state changes and all
     * timeouts are posted.
     */
    private val ownerThread = HandlerThread("airpush-bluetooth-owner").apply { start() }
    private val ownerHandler = Handler(ownerThread.looper)
    /**
     * Set by `initialize`. `scanDevices` checks `isInitialized` before use.
     */
    private lateinit var applicationContext: Context
    @Volatile private var bleClient: BleCarClient? = null
    @Volatile private var classicClient: ClassicCarClient? = null
    @Volatile private var deviceDiscovery: DeviceDiscovery? = null
    /**
     * This field and the timeout/budget fields below are only touched on the owner thread.
     */
    private var authorization: PhoneControlAuthorization? = null
    private var authorizationTimeout: Runnable? = null
    /**
     * Connection time left when the short-code prompt appeared. It is restored into a new deadline
     * after authorization and reset to 0 by `closeAuthorization`.
     */
    private var pausedConnectionBudgetMillis = 0L
    private var connectionTimeout: Runnable? = null
    private var identityTimeout: Runnable? = null
    @Volatile private var requestedTarget: DeviceTarget? = null
    @Volatile private var activeTransport: LinkTransport = LinkTransport.BLUETOOTH_LOW_ENERGY
    /**
     * Absolute deadline on the `elapsedRealtime` clock, set 20 s after the transport starts and
     * moved when authorization resumes.
     */
    private var connectionDeadlineElapsedMillis: Long = 0L
    @Volatile private var isBackgroundSession: Boolean = false
    @Volatile private var isIdentityConfirmed: Boolean = false
    @Volatile private var isBusinessSuspended: Boolean = false
    /**
     * Prevents a second authorization start from repeated state callbacks. It also gates
     * acceptance of `dev_info_reply` in `dispatchMessage`.
     */
    private var isIdentityRequestStarted: Boolean = false
    /**
     * Parsed from `dev_info_reply`, and reset to 0 by revocation or failure so GPS checks fail
     * immediately.
     */
    @Volatile private var gpsSharingVersion: Int = 0
    /**
     * Hex form of the generation, used only to correlate log lines of one connection.
     */
    @Volatile private var connectionTraceId: String = ""

    /**
     * Wraps a transport GPS sender with two checks. `isOwnerCurrent` requires the full connection
     * to be unchanged, while `canSendControl` only requires the same transport generation.
     */
    class GpsSender internal constructor(
        private val transportSender: GpsTransportSender,
        private val isOwnerCurrent: () -> Boolean,
        private val canSendControl: () -> Boolean,
    ) {
        /**
         * Returns false without writing unless the message type is `gps`, `share_id` and the
         * capture timestamp are positive, and both ownership checks pass. The combined check is
         * also packed into the `GpsWriteRequest`, so the request carries the same guard.
         */
        fun sendLocation(
            message: JSONObject,
            capturedElapsedNanos: Long,
            isCurrent: () -> Boolean,
            onWritten: (Boolean) -> Unit,
        ): Boolean =
            message.optString("t") == "gps" &&
                message.optLong("share_id") > 0L &&
                capturedElapsedNanos > 0L &&
                isOwnerCurrent() &&
                isCurrent() &&
                transportSender.sendLocation(
                    GpsWriteRequest(
                        message,
                        capturedElapsedNanos,
                        { isOwnerCurrent() && isCurrent() },
                        onWritten,
                    ),
                )

        /**
         * Pending writes for the share are cancelled even when the link is gone. `gps_stop` is
         * still sent after `suspendBusiness`, because only `connect` or `close` change
         * `transportGeneration`.
         */
        fun stop(shareId: Long): Boolean {
            if (shareId <= 0L) return false
            transportSender.cancelPending(shareId)
            return canSendControl() && transportSender.sendControl(
                JSONObject().put("v", 1).put("t", "gps_stop").put("share_id", shareId),
            )
        }
    }

    /**
     * Non-null only between receiving a short code and the authorization succeeding, failing,
     * timing out or being cancelled.
     */
    val authorizationPrompt: StateFlow<AuthorizationPrompt?> = _authorizationPrompt.asStateFlow()

    /**
     * Nothing happens when no prompt is shown or the id differs from the current prompt's.
     * Otherwise the controller is cancelled and the current generation fails without retry.
     */
    fun cancelAuthorization(requestId: String) {
        runOnOwner {
            if (_authorizationPrompt.value?.requestId != requestId) return@runOnOwner
            authorization?.cancel()
            failConnection(connectionGeneration.get(), "bluetooth_authorization_cancelled", false)
        }
    }

    /**
     * Shared teardown for `connect`, `close`, `failConnection` and the Classic fallback. It ends
     * the controller, its 60 s timeout, the visible prompt and any saved budget.
     */
    private fun closeAuthorization() {
        authorization?.close()
        authorization = null
        authorizationTimeout?.let(ownerHandler::removeCallbacks)
        authorizationTimeout = null
        _authorizationPrompt.value = null
        // Clearing the budget means a late `onAuthorized` will not re-arm a connection timeout for
        // a torn-down attempt.
        pausedConnectionBudgetMillis = 0L
    }

    interface Listener {
        fun onStateChanged(status: String)
        fun onUnavailable()
        fun onMessage(message: JSONObject)
    }

    /**
     * The context is refreshed on every call, but each client is created at most once. The
     * unlocked null check skips the lock once both clients exist.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        if (bleClient != null && classicClient != null) return
        synchronized(initializationLock) {
            if (bleClient == null) bleClient = BleCarClient(applicationContext, ownerHandler)
            if (classicClient == null) classicClient = ClassicCarClient(applicationContext)
        }
    }

    val connectionState: StateFlow<ConnectionState> = mutableConnectionState.asStateFlow()
    val messages: Flow<String> = _messages.transform { PayloadCollector(this).emit(it) }
    val verifiedMessages: Flow<VerifiedDeviceMessage> = _messages.transform { VerifiedMessageCollector(this).emit(it) }

    /**
     * Returns `Unavailable` for an invalid address, a missing `BLUETOOTH_CONNECT` permission on
     * API 31+, no adapter, an adapter that is not on, an unexpected bond state or any thrown
     * exception.
     */
    fun pairedDeviceName(context: Context, address: String): DevicePairingNameResult {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return DevicePairingNameResult.Unavailable
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            return DevicePairingNameResult.Unavailable
        }
        return try {
            val adapter = context.getSystemService(BluetoothManager::class.java)
                ?.adapter
                ?: return DevicePairingNameResult.Unavailable
            if (adapter.state != BluetoothAdapter.STATE_ON) {
                return DevicePairingNameResult.Unavailable
            }
            val device = adapter.getRemoteDevice(address)
            val bondState = device.bondState
            // The adapter state is read again after touching the device, because Bluetooth can be
            // switched off between calls and the values read could then be unreliable.
            if (adapter.state != BluetoothAdapter.STATE_ON) {
                return DevicePairingNameResult.Unavailable
            }
            when (bondState) {
                // A blank or null name becomes null, so callers can fall back to their own label.
                BluetoothDevice.BOND_BONDED -> DevicePairingNameResult.Bonded(
                    device.name?.takeIf { it.isNotBlank() },
                ).also {
                    // Checked once more after reading the name, for the same reason as the earlier
                    // re-check.
                    if (adapter.state != BluetoothAdapter.STATE_ON) {
                        return DevicePairingNameResult.Unavailable
                    }
                }
                BluetoothDevice.BOND_NONE -> DevicePairingNameResult.Unpaired
                else -> DevicePairingNameResult.Unavailable
            }
        } catch (error: Exception) {
            Log.w(TAG, "event=paired_device_name_read_failed error_type=${error.javaClass.simpleName}")
            DevicePairingNameResult.Unavailable
        }
    }

    /**
     * Failures are returned as `Result.failure` with a reason code (`bluetooth_permission_denied`,
     * `bluetooth_unsupported`, `bluetooth_disabled`) or with the caught exception.
     */
    fun pairedClassicDevices(context: Context): Result<List<DeviceTarget>> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.failure(SecurityException("bluetooth_permission_denied"))
        }
        return try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                ?: return Result.failure(IllegalStateException("bluetooth_unsupported"))
            if (adapter.state != BluetoothAdapter.STATE_ON) {
                return Result.failure(IllegalStateException("bluetooth_disabled"))
            }
            val devices = adapter.bondedDevices
                .mapNotNull { device ->
                    val type = device.type
                    // `&&` binds tighter than `||`, so a device is skipped when it is not bonded,
                    // or when its type is neither Classic nor dual-mode. LE-only devices are
                    // excluded.
                    if (device.bondState != BluetoothDevice.BOND_BONDED || type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                        null
                    } else {
                        // Each target is addressed as Classic with no device id, no fallback and
                        // no legacy identity, so a later connect to it must pass identity checks
                        // with whatever id the car reports.
                        DeviceTarget(
                            address = device.address,
                            displayName = device.name.orEmpty(),
                            transport = LinkTransport.BLUETOOTH_CLASSIC,
                            deviceId = null,
                            classicFallbackAddress = null,
                            isLegacyIdentityAllowed = false,
                        )
                    }
                }
                .sortedWith(compareBy<DeviceTarget> { it.displayName.lowercase() }.thenBy { it.address })
            if (adapter.state != BluetoothAdapter.STATE_ON) {
                return Result.failure(IllegalStateException("bluetooth_disabled"))
            }
            Result.success(devices)
        } catch (error: Exception) {
            Log.w(TAG, "event=paired_classic_query_failed error_type=${error.javaClass.simpleName}")
            Result.failure(error)
        }
    }

    fun attach(listener: Listener) {
        listeners += listener
    }

    fun detach(listener: Listener) {
        listeners -= listener
    }

    /**
     * Returns early when the link is already connected to the same address (ignoring case) and
     * transport, and the requested id is absent or equal to the confirmed one. Any other call
     * tears down the current attempt and starts a new one.
     */
    fun connect(context: Context, target: DeviceTarget?) {
        initialize(context)
        if (target != null) {
            val current = mutableConnectionState.value
            if (
                isConnected() &&
                current is ConnectionState.Connected &&
                current.target.address.equals(target.address, ignoreCase = true) &&
                current.target.transport == target.transport &&
                (
                    validDeviceId(target.deviceId) == null ||
                        target.deviceId == current.target.deviceId
                    )
            ) {
                return
            }
        }
        // `transportGeneration` is bumped first so already captured senders refuse to write before
        // anything else changes. The returned `connectionGeneration` identifies this attempt.
        val generation = synchronized(ownershipLock) {
            transportGeneration.incrementAndGet()
            revokeBusinessExports()
            connectionGeneration.incrementAndGet()
        }
        runOnOwner {
            // A later `connect`, `suspendBusiness` or `close` that bumped the generation before
            // this block ran turns it into a no-op.
            if (!isCurrent(generation)) return@runOnOwner
            deviceDiscovery?.let { finishDeviceDiscovery(it, "device_scan_cancelled") }
            clearTimeouts()
            closeAuthorization()
            bleClient?.close()
            classicClient?.close()
            requestedTarget = target
            isIdentityConfirmed = false
            isBusinessSuspended = false
            isIdentityRequestStarted = false
            // Example: generation 26 gives `connection-1a`.
            connectionTraceId = "connection-${generation.toString(16)}"
            // A null target, malformed address or any other transport fails immediately as not
            // retryable, after the previous link has already been closed.
            if (target == null ||
                !BluetoothAdapter.checkBluetoothAddress(target.address) ||
                target.transport !in setOf(
                    LinkTransport.BLUETOOTH_LOW_ENERGY,
                    LinkTransport.BLUETOOTH_CLASSIC,
                )
            ) {
                failConnection(generation, "bluetooth_target_required", false)
                return@runOnOwner
            }
            activeTransport = target.transport
            // The overall budget is 20 s, matching the timeout posted below. Authorization may
            // pause and later resume it.
            connectionDeadlineElapsedMillis = SystemClock.elapsedRealtime() + 20_000L
            val timeout = Runnable { failConnection(generation, "bluetooth_connection_timeout", true) }
            connectionTimeout = timeout
            ownerHandler.postDelayed(timeout, 20_000L)
            startTransport(generation, target)
        }
    }

    /**
     * May be read from any thread without the lock. All three conditions must hold, so a link
     * whose transport is still up is not reported connected while identity is unconfirmed or
     * business is suspended.
     */
    fun isConnected(): Boolean = isIdentityConfirmed && !isBusinessSuspended && when (activeTransport) {
            LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.isConnected == true
            LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.isConnected == true
            else -> false
        }

    fun isConnecting(): Boolean = mutableConnectionState.value is ConnectionState.Connecting

    fun isClassicConnected(): Boolean = isConnected() && activeTransport == LinkTransport.BLUETOOTH_CLASSIC

    val isScanning: Boolean
        get() = bleClient?.isScanning == true

    /**
     * Both getters hide the target until identity is confirmed and the link is active.
     */
    fun deviceName(): String? = if (isConnected()) requestedTarget?.displayName else null

    fun deviceAddress(): String? = if (isConnected()) requestedTarget?.address else null

    /**
     * A fresh sender is captured per call, so ownership is checked for each message.
     */
    fun send(message: JSONObject): Boolean = captureSender()?.invoke(message) ?: false

    /**
     * Blank ids and the exact placeholder are rejected before locking. The id must then equal the
     * confirmed target id.
     */
    fun sendToDevice(message: JSONObject, expectedDeviceId: String): Boolean {
        if (expectedDeviceId.isBlank() || expectedDeviceId == "car-unknown") return false
        return captureSender(expectedDeviceId)?.invoke(message) ?: false
    }

    /**
     * Hands out the generation of a confirmed link to the expected device, so a caller can later
     * compare it with the current one.
     */
    fun verifiedGeneration(expectedDeviceId: String): Long? = synchronized(ownershipLock) {
        if (!isConnected() || requestedTarget?.deviceId != expectedDeviceId) return null
        connectionGeneration.get()
    }

    fun isGpsSharingSupported(): Boolean = synchronized(ownershipLock) {
        isConnected() && gpsSharingVersion >= MIN_GPS_SHARING_VERSION
    }

    /**
     * Snapshots the transport and both generations. The ownership lambda re-checks them together
     * with identity, suspension and GPS version, so any reconnect, suspend, close or failure
     * invalidates the sender.
     */
    fun captureGpsSender(): GpsSender? = synchronized(ownershipLock) {
        if (!isConnected() || gpsSharingVersion < MIN_GPS_SHARING_VERSION) return null
        val ownedTransport = activeTransport
        val ownedGeneration = connectionGeneration.get()
        val ownedTransportGeneration = transportGeneration.get()
        val sender = when (ownedTransport) {
            LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.captureGpsSender()
            LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.captureGpsSender()
            else -> null
        } ?: return null
        GpsSender(
            sender,
            {
                connectionGeneration.get() == ownedGeneration &&
                    transportGeneration.get() == ownedTransportGeneration &&
                    activeTransport == ownedTransport &&
                    isIdentityConfirmed &&
                    !isBusinessSuspended &&
                    gpsSharingVersion >= MIN_GPS_SHARING_VERSION
            },
            {
                transportGeneration.get() == ownedTransportGeneration
            },
        )
    }

    fun captureSender(): ((JSONObject) -> Boolean)? = captureSender(expectedDeviceId = null)

    /**
     * Requires confirmed identity and no suspension, but not a connected client. The returned
     * closure only compares `transportGeneration`, so it stops after `connect` or `close` but not
     * after `suspendBusiness` alone.
     */
    private fun captureSender(expectedDeviceId: String?): ((JSONObject) -> Boolean)? = synchronized(ownershipLock) {
        if (!isIdentityConfirmed || isBusinessSuspended) return null
        if (expectedDeviceId != null && requestedTarget?.deviceId != expectedDeviceId) return null
        val ownedTransportGeneration = transportGeneration.get()
        val sender = when (activeTransport) {
            LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.captureSender()
            LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.captureSender()
            else -> null
        } ?: return null
        val ownedSender: (JSONObject) -> Boolean = { message ->
            transportGeneration.get() == ownedTransportGeneration && sender(message)
        }
        ownedSender
    }

    /**
     * Revokes exports and makes all queued callbacks and timeouts of the current connection stale
     * without closing the clients. The connection state flow is left as it was.
     */
    fun suspendBusiness() {
        val generation = synchronized(ownershipLock) {
            revokeBusinessExports()
            connectionGeneration.incrementAndGet()
        }
        runOnOwner {
            if (!isCurrent(generation)) return@runOnOwner
            clearTimeouts()
        }
    }

    /**
     * Must be called under `ownershipLock`. It marks the session suspended, drops GPS support and
     * passes null to both `attachBle` and `attachClassic` on `AirPushPhoneLinkHolder`.
     */
    private fun revokeBusinessExports() {
        isBusinessSuspended = true
        gpsSharingVersion = 0
        AirPushPhoneLinkHolder.attachBle(null)
        AirPushPhoneLinkHolder.attachClassic(null)
    }

    /**
     * The generation is read at call time, so a `connect` that happens before the owner block runs
     * makes this a no-op. Two targets without a valid id count as the same identity.
     */
    fun failReconnectExhausted(target: DeviceTarget, isRetryBatchCurrent: () -> Boolean) {
        val generation = connectionGeneration.get()
        runOnOwner {
            if (!isRetryBatchCurrent()) return@runOnOwner
            val current = requestedTarget ?: return@runOnOwner
            val targetDeviceId = target.deviceId
            val sameIdentity = validDeviceId(current.deviceId) == validDeviceId(targetDeviceId)
            val sameActiveAddress = current.transport == target.transport &&
                current.address.equals(target.address, ignoreCase = true)
            // Also matches when the current Classic link is the verified fallback of the given BLE
            // target, e.g. after `handleTransportUnavailable` switched addresses.
            val verifiedFallback = validDeviceId(targetDeviceId) != null &&
                current.transport == LinkTransport.BLUETOOTH_CLASSIC &&
                target.classicFallbackAddress?.equals(current.address, ignoreCase = true) == true
            if (isCurrent(generation) && !isConnected() && sameIdentity && (sameActiveAddress || verifiedFallback)) {
                // Asked again right before failing, in case the retry batch was replaced while the
                // comparisons ran.
                if (!isRetryBatchCurrent()) return@runOnOwner
                failConnection(generation, "bluetooth_reconnect_exhausted", false)
            }
        }
    }

    fun sendClassicFile(
        fileName: String,
        fileBytes: ByteArray,
        onComplete: (Boolean) -> Unit,
    ): Boolean = sendClassicFile(fileName, fileBytes, onComplete, shareTarget = null)

    /**
     * With a `shareTarget`, its owner generation must still be current and it must match the
     * current target. In every case the link must be a connected Classic link before the file is
     * handed to the client.
     */
    fun sendClassicFile(
        fileName: String,
        fileBytes: ByteArray,
        onComplete: (Boolean) -> Unit,
        shareTarget: ShareTarget?,
    ): Boolean = synchronized(ownershipLock) {
        if (shareTarget != null) {
            val current = requestedTarget
            if (
                !AirPushConnectionService.isOwnerGenerationCurrent(
                    shareTarget.connectionOwnerGeneration,
                ) ||
                current == null ||
                !shareTarget.matchesTarget(current) ||
                !isConnected()
            ) {
                return@synchronized false
            }
        }
        if (!isClassicConnected()) return@synchronized false
        classicClient?.sendFile(fileName, fileBytes, onComplete) ?: false
    }

    /**
     * Returns false before `initialize`, or when another discovery already holds the slot. The
     * slot is claimed under the lock before posting, and released again if posting fails.
     */
    fun scanDevices(
        durationMillis: Long,
        scanId: String,
        targetAddress: String?,
        onDevice: (DeviceTarget) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ): Boolean {
        if (!::applicationContext.isInitialized || bleClient == null) return false
        val discovery = DeviceDiscovery(scanId, onDevice, onDone, onError)
        val started = synchronized(discoveryLock) {
            if (deviceDiscovery != null) return@synchronized false
            deviceDiscovery = discovery
            val posted = ownerHandler.post {
                // `cancelScanDevices` may have cleared or replaced the slot before this runs.
                if (deviceDiscovery !== discovery) return@post
                try {
                    startDeviceDiscovery(discovery, durationMillis, targetAddress)
                } catch (error: Exception) {
                    Log.w(TAG, "event=device_discovery_failed reason=${error.javaClass.simpleName}")
                    finishDeviceDiscovery(discovery, "device_scan_not_started")
                }
            }
            if (!posted) deviceDiscovery = null
            posted
        }
        return started
    }

    /**
     * An unknown or mismatched `scanId` returns without effect. A matching scan is dropped without
     * calling `onDone` or `onError`, and `stopDiscover` always runs on the owner thread, inline if
     * already there.
     */
    fun cancelScanDevices(scanId: String) {
        val shouldStopNow = synchronized(discoveryLock) {
            val discovery = deviceDiscovery
            if (discovery?.scanId != scanId) return
            deviceDiscovery = null
            if (Looper.myLooper() == ownerHandler.looper) {
                true
            } else {
                ownerHandler.post {
                    bleClient?.stopDiscover()
                }
                false
            }
        }
        if (shouldStopNow) {
            bleClient?.stopDiscover()
        }
    }

    /**
     * Results arriving after the slot changed are dropped. Completion maps to `onDone`, an error
     * code maps to `onError`, and a missing client or false start reports
     * `device_scan_not_started`.
     */
    private fun startDeviceDiscovery(
        discovery: DeviceDiscovery,
        durationMillis: Long,
        targetAddress: String?,
    ) {
        val started = bleClient?.scanDevices(
            durationMillis,
            targetAddress,
            { name, address ->
                if (deviceDiscovery !== discovery) return@scanDevices
                discovery.onDevice(
                    DeviceTarget(
                        address,
                        name,
                        LinkTransport.BLUETOOTH_LOW_ENERGY,
                        null,
                        null,
                        false,
                    ),
                )
            },
            {
                finishDeviceDiscovery(discovery, null)
            },
            { code ->
                finishDeviceDiscovery(discovery, code)
            },
        ) == true
        if (!started) finishDeviceDiscovery(discovery, "device_scan_not_started")
    }

    /**
     * Only the first caller for a given discovery gets past the identity check. This makes
     * `onDone` or `onError` fire at most once, and they run outside the lock.
     */
    private fun finishDeviceDiscovery(discovery: DeviceDiscovery, error: String?) {
        synchronized(discoveryLock) {
            if (deviceDiscovery !== discovery) return
            deviceDiscovery = null
        }
        bleClient?.stopDiscover()
        if (error == null) discovery.onDone() else discovery.onError(error)
    }

    private class DeviceDiscovery(
        val scanId: String,
        val onDevice: (DeviceTarget) -> Unit,
        val onDone: () -> Unit,
        val onError: (String) -> Unit,
    )

    /**
     * The flag takes effect at once for the next Connected state. The current state is only
     * rewritten when it is already Connected.
     */
    fun setBackgroundSession(isActive: Boolean) {
        isBackgroundSession = isActive
        runOnOwner {
            (mutableConnectionState.value as? ConnectionState.Connected)?.let { connected ->
                updateState(connected.copy(isBackgroundSession = isActive))
            }
        }
    }

    /**
     * Like `connect`, it bumps both generations and revokes exports. It then clears the target and
     * background flag and ends in Disconnected rather than starting a transport.
     */
    fun close() {
        val generation = synchronized(ownershipLock) {
            transportGeneration.incrementAndGet()
            revokeBusinessExports()
            connectionGeneration.incrementAndGet()
        }
        runOnOwner {
            if (!isCurrent(generation)) return@runOnOwner
            deviceDiscovery?.let { finishDeviceDiscovery(it, "device_scan_cancelled") }
            clearTimeouts()
            closeAuthorization()
            isBackgroundSession = false
            isIdentityConfirmed = false
            isIdentityRequestStarted = false
            requestedTarget = null
            bleClient?.close()
            classicClient?.close()
            updateState(ConnectionState.Disconnected)
        }
    }

    /**
     * Every client callback is routed through `runOnOwner` with this generation and transport, so
     * events from a replaced transport or attempt are discarded by `isCurrentSource`.
     */
    private fun startTransport(generation: Long, target: DeviceTarget) {
        if (!isCurrent(generation)) return
        activeTransport = target.transport
        isIdentityRequestStarted = false
        updateState(ConnectionState.Connecting(target.transport, target, false))
        Log.i(TAG, "event=connection_start trace_id=$connectionTraceId channel=${target.transport.name}")
        val onState: (String) -> Unit = { runOnOwner { handleTransportState(generation, target.transport, it) } }
        val onMessage: (JSONObject) -> Unit = { runOnOwner { dispatchMessage(generation, target.transport, it) } }
        val onUnavailable: () -> Unit = { runOnOwner { handleTransportUnavailable(generation, target.transport) } }
        if (target.transport == LinkTransport.BLUETOOTH_LOW_ENERGY) {
            requireNotNull(bleClient).connect(target.address, onState, onMessage, onUnavailable)
        } else {
            requireNotNull(classicClient).connect(
                target,
                connectionDeadlineElapsedMillis - 5_000L,
                onState,
                onMessage,
                onUnavailable,
            )
        }
    }

    /**
     * Ignored once Failed. The first report that the active client is connected starts
     * authorization, and the raw status is forwarded to listeners even before identity is
     * confirmed.
     */
    private fun handleTransportState(generation: Long, transport: LinkTransport, status: String) {
        if (!isCurrentSource(generation, transport) || mutableConnectionState.value is ConnectionState.Failed) return
        val transportConnected = when (transport) {
            LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.isConnected == true
            LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.isConnected == true
            else -> false
        }
        if (transportConnected && !isIdentityConfirmed && !isIdentityRequestStarted) {
            beginAuthorization(generation, transport)
        }
        notifyListeners("state") { it.onStateChanged(status) }
    }

    /**
     * Marks the request started before anything else, so repeated connected reports cannot create
     * a second controller. The expected device id, if valid, is given to the controller.
     */
    private fun beginAuthorization(generation: Long, transport: LinkTransport) {
        if (!isCurrentSource(generation, transport) || isIdentityRequestStarted) return
        isIdentityRequestStarted = true
        updateState(ConnectionState.Connecting(transport, requestedTarget, true))
        try {
            val sendHandshake = { command: JSONObject ->
                isCurrentSource(generation, transport) && when (transport) {
                    LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.sendHandshake(command) == true
                    LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.sendHandshake(command) == true
                    else -> false
                }
            }
            // Only the first short code while no prompt is shown is accepted. The remaining time
            // is frozen and the connection timeout is replaced by a 60 s prompt timeout. Example:
            // deadline 20000 at time 12000 gives a budget of 8000, while a budget of 0 or less
            // fails at once.
            val onShortCode = { requestId: String, shortCode: String ->
                if (isCurrentSource(generation, transport) && _authorizationPrompt.value == null) {
                    pausedConnectionBudgetMillis = connectionDeadlineElapsedMillis - SystemClock.elapsedRealtime()
                    if (pausedConnectionBudgetMillis <= 0L) {
                        failConnection(generation, "bluetooth_connection_timeout", true)
                    } else {
                        clearTimeouts()
                        _authorizationPrompt.value = AuthorizationPrompt(requestId, shortCode)
                        val timeout = Runnable {
                            if (isCurrentSource(generation, transport) && _authorizationPrompt.value?.requestId == requestId) {
                                failConnection(generation, "bluetooth_authorization_timeout", false)
                            }
                        }
                        authorizationTimeout = timeout
                        ownerHandler.postDelayed(timeout, 60_000L)
                    }
                }
            }
            // The frozen budget is re-applied from now, e.g. an 8000 ms budget confirmed at time
            // 50000 gives a new deadline of 58000. A session arriving for a stale attempt is
            // closed instead of installed.
            val onAuthorized = { session: SecureControlSession, carId: String ->
                if (isCurrentSource(generation, transport)) {
                    authorizationTimeout?.let(ownerHandler::removeCallbacks)
                    authorizationTimeout = null
                    _authorizationPrompt.value = null
                    if (pausedConnectionBudgetMillis > 0L) {
                        connectionDeadlineElapsedMillis = SystemClock.elapsedRealtime() + pausedConnectionBudgetMillis
                        pausedConnectionBudgetMillis = 0L
                        val timeout = Runnable { failConnection(generation, "bluetooth_connection_timeout", true) }
                        connectionTimeout = timeout
                        ownerHandler.postDelayed(
                            timeout,
                            connectionDeadlineElapsedMillis - SystemClock.elapsedRealtime(),
                        )
                    }
                    when (transport) {
                        LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.setControlSession(session)
                        LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.setControlSession(session)
                        else -> Unit
                    }
                    Log.i(TAG, "event=control_authorization_confirmed trace_id=$connectionTraceId")
                    beginIdentityCheck(generation, transport)
                } else {
                    session.close()
                }
            }
            val onFailure = { reason: String ->
                if (isCurrentSource(generation, transport)) {
                    // Only `bluetooth_authorization_busy` is marked retryable.
                    failConnection(generation, reason, reason == "bluetooth_authorization_busy")
                }
            }
            val controller = PhoneControlAuthorization(
                applicationContext,
                validDeviceId(requestedTarget?.deviceId),
                sendHandshake,
                onShortCode,
                onAuthorized,
                onFailure,
            )
            authorization = controller
            if (!controller.start()) {
                failConnection(generation, "bluetooth_authorization_send_failed", true)
            }
        } catch (error: Exception) {
            Log.w(TAG, "event=control_authorization_start_failed reason=${error.javaClass.simpleName}")
            failConnection(generation, "bluetooth_authorization_failed", false)
        }
    }

    /**
     * Sends `dev_info` and waits at most 5 s, or the remaining budget if that is shorter: 3200 ms
     * left gives a 3200 ms timeout. A failed send is treated as the transport becoming
     * unavailable, which may trigger the Classic fallback.
     */
    private fun beginIdentityCheck(generation: Long, transport: LinkTransport) {
        if (!isCurrentSource(generation, transport)) return
        val remainingMillis = connectionDeadlineElapsedMillis - SystemClock.elapsedRealtime()
        if (remainingMillis <= 0L) {
            failConnection(generation, "bluetooth_connection_timeout", true)
            return
        }
        isIdentityRequestStarted = true
        updateState(ConnectionState.Connecting(transport, requestedTarget, true))
        val request = JSONObject().put("v", 1).put("t", "dev_info")
        val sent = when (transport) {
            LinkTransport.BLUETOOTH_LOW_ENERGY -> bleClient?.sendHandshake(request) == true
            LinkTransport.BLUETOOTH_CLASSIC -> classicClient?.sendHandshake(request) == true
            else -> false
        }
        if (!sent) {
            handleTransportUnavailable(generation, transport)
            return
        }
        val timeout = Runnable {
            if (isCurrentSource(generation, transport) && !isIdentityConfirmed) {
                failConnection(generation, "bluetooth_identity_timeout", true)
            }
        }
        identityTimeout = timeout
        ownerHandler.postDelayed(timeout, minOf(5_000L, remainingMillis))
        Log.i(TAG, "event=bluetooth_identity_check trace_id=$connectionTraceId")
    }

    /**
     * Every inbound message must come back from `authorization.receive`. A null result, or no
     * controller, drops it. Before confirmation, only a `dev_info_reply` after the request started
     * is considered.
     */
    private fun dispatchMessage(generation: Long, transport: LinkTransport, message: JSONObject) {
        if (!isCurrentSource(generation, transport)) return
        val authenticated = authorization?.receive(message) ?: return
        if (!isIdentityConfirmed) {
            if (!isIdentityRequestStarted ||
                authenticated.optString("t") != "dev_info_reply"
            ) {
                return
            }
            val target = requestedTarget ?: return
            val expectedDeviceId = validDeviceId(target.deviceId)
            val claimedDeviceId = validDeviceId(authenticated.optString("deviceId"))
            // An expected id must match the claimed one exactly. A target without an expected id
            // accepts whatever valid id the car claims.
            if (expectedDeviceId != null && expectedDeviceId != claimedDeviceId) {
                failConnection(generation, "bluetooth_identity_mismatch", false)
                return
            }
            // A reply with no valid id is accepted only for targets that allow legacy identity.
            if (claimedDeviceId == null && !target.isLegacyIdentityAllowed) {
                failConnection(generation, "bluetooth_identity_unavailable", false)
                return
            }
            // Falls back to the stored display name when the reply has no usable name. A negative
            // `gps_share_v` becomes 0.
            val carId = authenticated.optString("name").takeIf(String::isNotBlank) ?: target.displayName
            synchronized(ownershipLock) {
                // Re-checked under the lock because `suspendBusiness`, `connect` or `close` may
                // have bumped the generation from another thread.
                if (!isCurrentSource(generation, transport) || isBusinessSuspended) return
                requestedTarget = target.copy(displayName = carId, deviceId = claimedDeviceId)
                gpsSharingVersion = authenticated.optInt("gps_share_v", 0).coerceAtLeast(0)
                isIdentityConfirmed = true
                clearTimeouts()
                if (transport == LinkTransport.BLUETOOTH_LOW_ENERGY) {
                    bleClient?.updateDeviceName(carId)
                    bleClient?.confirmCurrentDevice()
                } else {
                    classicClient?.updateDeviceName(carId)
                    classicClient?.confirmCurrentDevice()
                }
                // `requestedTarget` was assigned just above in the same locked block.
                updateState(ConnectionState.Connected(setOf(transport), requireNotNull(requestedTarget), isBackgroundSession))
            }
            Log.i(TAG, "event=bluetooth_identity_confirmed trace_id=$connectionTraceId has_id=${claimedDeviceId != null}")
            if (isBusinessSuspended || !isCurrentSource(generation, transport)) return
            notifyListeners("identity_confirmed") {
                it.onStateChanged("connected")
            }
        }
        // The `dev_info_reply` itself falls through here and is emitted like any other
        // authenticated message.
        if (isBusinessSuspended || !isCurrentSource(generation, transport)) return
        val ownedMessage = synchronized(ownershipLock) {
            if (!isCurrentSource(generation, transport) || !isIdentityConfirmed || isBusinessSuspended) return
            OwnedMessage(
                generation = generation,
                transport = transport,
                payload = authenticated.toString(),
                deviceId = validDeviceId(requestedTarget?.deviceId),
            )
        }
        // Listeners are notified whether or not the flow accepted the message.
        if (!_messages.tryEmit(ownedMessage)) {
            Log.w(TAG, "event=protocol_message_dropped reason=buffer_full")
        }
        notifyListeners("message") { listener -> listener.onMessage(authenticated) }
    }

    /**
     * An interruption while the prompt is visible fails without retry. Otherwise an unconfirmed
     * BLE attempt with a verified id and valid Classic address switches to Classic within the same
     * generation, keeping the running connection timeout.
     */
    private fun handleTransportUnavailable(generation: Long, transport: LinkTransport) {
        if (!isCurrentSource(generation, transport) || mutableConnectionState.value is ConnectionState.Failed) return
        if (_authorizationPrompt.value != null) {
            failConnection(generation, "bluetooth_authorization_interrupted", false)
            return
        }
        val target = requestedTarget
        val fallbackAddress = target?.classicFallbackAddress
        if (!isIdentityConfirmed &&
            transport == LinkTransport.BLUETOOTH_LOW_ENERGY &&
            target != null &&
            validDeviceId(target.deviceId) != null &&
            fallbackAddress != null &&
            BluetoothAdapter.checkBluetoothAddress(fallbackAddress) &&
            SystemClock.elapsedRealtime() < connectionDeadlineElapsedMillis
        ) {
            identityTimeout?.let(ownerHandler::removeCallbacks)
            identityTimeout = null
            deviceDiscovery?.let { finishDeviceDiscovery(it, "device_scan_cancelled") }
            closeAuthorization()
            bleClient?.close()
            // The fallback target drops its own fallback address. The switch only applies to BLE,
            // so at most one fallback happens per attempt.
            val fallbackTarget = target.copy(
                address = fallbackAddress,
                transport = LinkTransport.BLUETOOTH_CLASSIC,
                classicFallbackAddress = null,
            )
            requestedTarget = fallbackTarget
            Log.i(TAG, "event=connection_fallback trace_id=$connectionTraceId reason=verified_classic_mapping")
            startTransport(generation, fallbackTarget)
            return
        }
        // Loss after confirmation is reported as `connection_lost`, and loss before it as
        // `connection_failed`. Both are retryable.
        failConnection(
            generation,
            if (isIdentityConfirmed) "bluetooth_connection_lost" else "bluetooth_connection_failed",
            true,
        )
    }

    /**
     * Stale generations are ignored. The generation is not bumped, but suspension and a zero GPS
     * version make new captures and GPS ownership checks fail until the next `connect`.
     */
    private fun failConnection(generation: Long, errorCode: String, canRetry: Boolean) {
        if (!isCurrent(generation)) return
        deviceDiscovery?.let { finishDeviceDiscovery(it, "device_scan_cancelled") }
        clearTimeouts()
        closeAuthorization()
        isIdentityConfirmed = false
        gpsSharingVersion = 0
        isBusinessSuspended = true
        isIdentityRequestStarted = false
        bleClient?.close()
        classicClient?.close()
        // Rechecked after the clients are closed, so a generation change during teardown skips the
        // Failed state and the listener notice.
        if (!isCurrent(generation)) return
        updateState(
            ConnectionState.Failed(
                activeTransport,
                errorCode,
                canRetry,
            ),
        )
        Log.w(TAG, "event=connection_failed trace_id=$connectionTraceId reason=$errorCode")
        notifyListeners("unavailable") { it.onUnavailable() }
    }

    /**
     * The authorization timeout is left alone, because `closeAuthorization` owns it.
     */
    private fun clearTimeouts() {
        connectionTimeout?.let(ownerHandler::removeCallbacks)
        identityTimeout?.let(ownerHandler::removeCallbacks)
        connectionTimeout = null
        identityTimeout = null
    }

    private fun isCurrent(generation: Long): Boolean = connectionGeneration.get() == generation

    /**
     * A callback is current only for the matching generation and the transport now active. This is
     * how the old BLE callbacks are cut off after a Classic fallback.
     */
    internal fun isCurrentSource(generation: Long, transport: LinkTransport): Boolean =
        isCurrent(generation) && activeTransport == transport

    /**
     * Equal states are skipped, so repeated updates produce neither a flow emission nor a log
     * line.
     */
    private fun updateState(state: ConnectionState) {
        if (mutableConnectionState.value == state) return
        mutableConnectionState.value = state
        val traceId = connectionTraceId.ifBlank { "none" }
        Log.i(TAG, "event=connection_state trace_id=$traceId state=${state.eventValue()}")
    }

    private fun ConnectionState.eventValue(): String = when (this) {
        ConnectionState.Disconnected -> "disconnected"
        is ConnectionState.Connecting -> if (isIdentityConfirming) "identity_confirming" else "connecting"
        is ConnectionState.Connected -> "connected"
        is ConnectionState.Failed -> "failed"
    }

    /**
     * Trims the value and treats an empty id or the placeholder in any case as no id. For example,
     * " A1 " gives "A1", and "Car-Unknown" gives null.
     */
    private fun validDeviceId(value: String?): String? {
        val id = value?.trim() ?: return null
        return id.takeIf { it.isNotEmpty() && !it.equals("car-unknown", ignoreCase = true) }
    }

    /**
     * An exception from one listener is logged, and the remaining listeners are still called.
     */
    private fun notifyListeners(operation: String, notify: (Listener) -> Unit) {
        listeners.forEach { listener ->
            try {
                notify(listener)
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "event=connection_listener_failed operation=$operation error=${error.javaClass.simpleName}",
                )
            }
        }
    }

    /**
     * Runs inline when already on the owner thread, and posts otherwise. An exception fails the
     * generation that was current when the work was scheduled, as retryable, and is only logged if
     * that generation has since moved on.
     */
    private fun runOnOwner(operation: () -> Unit) {
        val scheduledGeneration = connectionGeneration.get()
        // All connection ownership mutations are serialized on the owner thread.
        val guardedOperation = Runnable {
            try {
                operation()
            } catch (error: Exception) {
                Log.w(TAG, "event=connection_operation_failed error=${error.javaClass.simpleName}")
                if (isCurrent(scheduledGeneration)) {
                    failConnection(scheduledGeneration, "bluetooth_connection_failed", true)
                }
            }
        }
        if (Looper.myLooper() == ownerHandler.looper) {
            guardedOperation.run()
        } else {
            ownerHandler.post(guardedOperation)
        }
    }
}
