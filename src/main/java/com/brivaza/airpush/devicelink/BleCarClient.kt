/*
 * Manages one Bluetooth LE link to a device that advertises SERVICE_UUID, plus a separate
 * discovery scan that fills a short-lived cache of nearby devices. connect either reuses a fresh
 * cache entry or scans for the address, then steps through GATT connect, MTU request, service
 * discovery and enabling notifications, and only then marks the attempt ready. Outgoing JSON lines
 * are split into MTU-sized fragments and written one at a time by pump, with a single-slot GPS
 * request served between ordinary messages. Incoming notifications are joined into
 * newline-terminated JSON lines and handed to onMessage. Bluetooth callbacks are moved onto the
 * worker thread, and each one checks that its attempt is still current before acting.
 */
package com.brivaza.airpush.devicelink

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Connection and GATT state is changed only on workerHandler's thread through runOnWorker.
 * stateLock guards swapping connectionAttempt and discoveryAttempt and every access to
 * discoveredDevices, so public methods can be called from other threads.
 */
internal class BleCarClient(
    private val context: Context,
    private val workerHandler: Handler,
) {
    companion object {
        private const val TAG = "AirPushBLE"
        /**
         * Used both as the scan filter for connect and discovery and to look up the GATT service
         * after discovery.
         */
        val SERVICE_UUID: UUID = UUID.fromString("8ce255c1-200a-11e0-ac64-0800200c9a66")
        /**
         * Outgoing fragments are written to this characteristic with write-without-response.
         */
        val RX_UUID: UUID = UUID.fromString("8ce255c2-200a-11e0-ac64-0800200c9a66")
        /**
         * Incoming bytes arrive as notifications on this characteristic.
         */
        val TX_UUID: UUID = UUID.fromString("8ce255c3-200a-11e0-ac64-0800200c9a66")
        /**
         * Descriptor on the TX characteristic that receives ENABLE_NOTIFICATION_VALUE; its write
         * callback is the last step before the link is ready.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        // In the Bluetooth Core Specification Supplement, AD type 0x09 only carries a complete local name.
        private const val COMPLETE_LOCAL_NAME = 0x09
        /**
         * Status used when the pre-API-33 writeCharacteristic returns false; pump treats it like a
         * busy status and retries with backoff.
         */
        private const val LEGACY_WRITE_REJECTED = -1
        /**
         * Also used by connect as the maximum age of a cached discovery result.
         */
        private const val SCAN_TIMEOUT_MILLIS = 10_000L
        private const val DISCOVERY_TIMEOUT_MILLIS = 10_000L
        /**
         * Applies to ordinary fragments; a GPS frame is timed by its request's remaining lifetime
         * instead.
         */
        private const val WRITE_TIMEOUT_MILLIS = 10_000L
        /**
         * The retry delay doubles from this value up to WRITE_RETRY_MAX_MILLIS: 50, 100, 200, 400,
         * 800, then 1000 ms.
         */
        private const val WRITE_RETRY_INITIAL_MILLIS = 50L
        private const val WRITE_RETRY_MAX_MILLIS = 1_000L
        /**
         * Limit on buffered bytes of one incoming line, not counting the newline; reaching it
         * fails the attempt.
         */
        private const val MAX_JSON_LINE_BYTES = 6 * 1024 * 1024
        // Upper bound for the discovered-device cache.
        private const val MAX_DISCOVERED_DEVICES = 64
    }

    /**
     * State of one connect call. A new instance is made each time, and callbacks compare it by
     * identity with connectionAttempt so work from a replaced attempt is dropped.
     */
    private class ConnectionAttempt(
        val address: String,
        val onState: (String) -> Unit,
        val onMessage: (JSONObject) -> Unit,
        val onUnavailable: () -> Unit,
    ) {
        /**
         * Base time for the elapsed_ms value in progress and failure logs.
         */
        val startedElapsedMillis = SystemClock.elapsedRealtime()
        /**
         * Last phase logged; failAttempt reports it as the phase the failure happened in.
         */
        var phase = "scan"
        var scanner: BluetoothLeScanner? = null
        var scanCallback: ScanCallback? = null
        var scanTimeout: Runnable? = null
        var gatt: BluetoothGatt? = null
        var receiveCharacteristic: BluetoothGattCharacteristic? = null
        var writeTimeout: Runnable? = null
        var writeRetry: Runnable? = null
        var writeRetryDelayMillis = WRITE_RETRY_INITIAL_MILLIS
        /**
         * These volatile fields are read from caller threads by isConnected, isScanning,
         * deviceName and the sender closures.
         */
        @Volatile var name: String? = null
        @Volatile var isScanning = true
        @Volatile var isReady = false
        @Volatile var controlSession: SecureControlSession? = null
        /**
         * ATT MTU, left at the default of 23 until onMtuChanged reports an accepted value.
         */
        var mtu = 23
        /**
         * Set between a write call the stack accepted and its onCharacteristicWrite; pump sends
         * nothing while it is true.
         */
        var isWriting = false
        val receiveFrame = ByteArrayOutputStream()
        /**
         * Ordinary fragments in send order; the head is removed only when its write callback
         * succeeds.
         */
        val writeQueue = ArrayDeque<ByteArray>()
        /**
         * Holds only the newest GPS request and can be set from any thread; a newer request
         * replaces and fails the older one.
         */
        val pendingGpsWrite = AtomicReference<GpsWriteRequest?>(null)
        /**
         * Makes sure at most one GPS pump task is queued on the worker at a time.
         */
        val isGpsPumpScheduled = AtomicBoolean(false)
        /**
         * GPS request whose first fragment pump is trying to write but the stack has not yet
         * accepted, for example while it waits for a busy retry.
         */
        var waitingGpsWrite: GpsWriteRequest? = null
        /**
         * GPS frame whose first fragment was accepted; it must be fully written before any other
         * fragment goes out.
         */
        var activeGpsFrame: GpsFrame? = null
        /**
         * Size of the fragment in flight, added to the GPS frame offset when its write callback
         * succeeds.
         */
        var writingFragmentSize = 0
    }

    /**
     * Encoded GPS line with the offset of the next byte to write.
     */
    private class GpsFrame(
        val request: GpsWriteRequest,
        val bytes: ByteArray,
        var offset: Int,
    )

    /**
     * Cached discovery result; receivedElapsedMillis decides whether connect may reuse it.
     */
    private class DiscoveredDevice(
        val device: BluetoothDevice,
        val name: String?,
        val receivedElapsedMillis: Long,
    )

    /**
     * Current connection, or null after close. failAttempt leaves it set but not ready, so
     * deviceAddress still returns its address after a failure.
     */
    @Volatile private var connectionAttempt: ConnectionAttempt? = null
    private val stateLock = Any()
    /**
     * Keyed by the upper-case address. The map keeps insertion order, which the eviction in
     * scanDevices relies on.
     */
    private val discoveredDevices = mutableMapOf<String, DiscoveredDevice>()
    @Volatile private var discoveryAttempt: DiscoveryAttempt? = null

    /**
     * True only after notifications were enabled; it turns false again on failure or close.
     */
    val isConnected: Boolean
        get() = connectionAttempt?.isReady == true
    val isScanning: Boolean
        get() = connectionAttempt?.isScanning == true
    fun deviceName(): String? = connectionAttempt?.name
    fun deviceAddress(): String? = connectionAttempt?.address

    /**
     * The name is set on the worker and only if the same attempt is still current; blank names are
     * ignored.
     */
    fun updateDeviceName(name: String) {
        val attempt = connectionAttempt ?: return
        runOnWorker {
            if (connectionAttempt === attempt && name.isNotBlank()) {
                attempt.name = name
            }
        }
    }

    /**
     * Replaces any current connection and discovery, then connects to targetMac. Progress goes to
     * onState, incoming lines to onMessage, and any failure to onUnavailable.
     */
    fun connect(
        targetMac: String,
        onState: (String) -> Unit,
        onMessage: (JSONObject) -> Unit,
        onUnavailable: () -> Unit,
    ) {
        // The cache is read before stopDiscover and close run. An entry at most 10 s old is used:
        // one seen 4 s ago connects directly, one seen 12 s ago means a new scan.
        val cached = synchronized(stateLock) {
            discoveredDevices[targetMac.uppercase(Locale.ROOT)]?.takeIf {
                SystemClock.elapsedRealtime() - it.receivedElapsedMillis <= SCAN_TIMEOUT_MILLIS
            }
        }
        stopDiscover()
        close()
        // An invalid address calls onUnavailable at once, on the caller's thread, and no attempt
        // is created.
        if (!BluetoothAdapter.checkBluetoothAddress(targetMac)) {
            onUnavailable()
            return
        }
        val attempt = ConnectionAttempt(targetMac, onState, onMessage, onUnavailable)
        // Published under the lock before any worker task, so the stale checks below compare
        // against this attempt.
        synchronized(stateLock) { connectionAttempt = attempt }
        runOnWorker {
            // Another connect or close may have replaced this attempt before the task ran.
            if (connectionAttempt !== attempt) return@runOnWorker
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            // A recently discovered device is connected directly; otherwise scan for it first.
            if (adapter?.isEnabled == true && cached != null) {
                attempt.name = cached.name
                connectGatt(attempt, cached.device)
                return@runOnWorker
            }
            // A disabled adapter, a missing scanner or any exception while reading it all count as
            // scanner_unavailable.
            val scanner = runCatching { adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner }
                .getOrNull()
            if (scanner == null) {
                failAttempt(attempt, "scanner_unavailable")
                return@runOnWorker
            }
            attempt.scanner = scanner
            attempt.onState(context.getString(R.string.ble_scanning))
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    runOnWorker handler@{
                        // Only results for the target address are used, and only while this
                        // attempt is still scanning; later duplicate results are ignored.
                        if (
                            connectionAttempt !== attempt ||
                            !attempt.isScanning ||
                            !attempt.address.equals(result.device.address, ignoreCase = true)
                        ) {
                            return@handler
                        }
                        // Null when the advertisement has no usable complete local name, so the
                        // connecting message falls back to the address.
                        attempt.name = completeAdvertisedName(result)
                        // Stopping the scan first clears isScanning, so any further results are
                        // ignored.
                        stopConnectionScan(attempt)
                        connectGatt(attempt, result.device)
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    runOnWorker { failAttempt(attempt, "scan_$errorCode") }
                }
            }
            attempt.scanCallback = callback
            // Does nothing if the scan already ended, either by finding the device or by failing.
            val timeout = Runnable {
                if (connectionAttempt !== attempt || !attempt.isScanning) return@Runnable
                failAttempt(attempt, "scan_timeout")
            }
            attempt.scanTimeout = timeout
            try {
                // The filter requires both the service UUID and the exact address.
                scanner.startScan(
                    listOf(
                        ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid(SERVICE_UUID))
                            .setDeviceAddress(attempt.address)
                            .build(),
                    ),
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    callback,
                )
                // The timeout is posted only after startScan returned without throwing.
                workerHandler.postDelayed(timeout, SCAN_TIMEOUT_MILLIS)
            } catch (error: Exception) {
                failAttempt(attempt, error.javaClass.simpleName)
            }
        }
    }

    /**
     * Starts the GATT connection for the current attempt and stores the handle that isCurrent
     * later checks.
     */
    private fun connectGatt(
        attempt: ConnectionAttempt,
        device: BluetoothDevice,
    ) {
        if (connectionAttempt !== attempt) return
        // Clears scanning here too, because the cached path reaches this point without
        // stopConnectionScan.
        attempt.isScanning = false
        attempt.phase = "gatt_connect"
        attempt.onState(context.getString(R.string.ble_device_connecting, attempt.name ?: attempt.address))
        logConnectionPhase(attempt, "gatt_connect", status = null)
        try {
            // autoConnect is false, so this is a direct connect attempt, and TRANSPORT_LE forces
            // LE transport on dual-mode devices.
            attempt.gatt = device.connectGatt(
                context,
                false,
                createGattCallback(attempt),
                BluetoothDevice.TRANSPORT_LE,
            )
            // A null handle means no callback will arrive, so the attempt fails right away.
            if (attempt.gatt == null) failAttempt(attempt, "gatt_unavailable")
        } catch (error: Exception) {
            failAttempt(attempt, error.javaClass.simpleName)
        }
    }

    /**
     * Records the phase on the attempt and logs it with the time since the attempt started.
     */
    private fun logConnectionPhase(
        attempt: ConnectionAttempt,
        phase: String,
        status: Int?,
    ) {
        attempt.phase = phase
        Log.i(
            TAG,
            "event=ble_connection_progress phase=$phase status=${status ?: "none"} " +
                "elapsed_ms=${SystemClock.elapsedRealtime() - attempt.startedElapsedMillis}",
        )
    }

    /**
     * Every callback is moved to the worker and checked with isCurrent, so events from an older
     * GATT handle or a replaced attempt change nothing.
     */
    private fun createGattCallback(attempt: ConnectionAttempt): BluetoothGattCallback =
        object : BluetoothGattCallback() {
            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int,
            ) {
                runOnWorker handler@{
                    if (!isCurrent(attempt, gatt)) {
                        // A stale handle that reports a disconnect is still closed, so its
                        // resources are released.
                        if (newState == BluetoothProfile.STATE_DISCONNECTED) closeGatt(gatt)
                        return@handler
                    }
                    logConnectionPhase(attempt, "link_$newState", status)
                    // Any non-success status, or a disconnect even with success, ends the attempt
                    // with reason link_<status>.
                    if (
                        status != BluetoothGatt.GATT_SUCCESS ||
                        newState == BluetoothProfile.STATE_DISCONNECTED
                    ) {
                        failAttempt(attempt, "link_$status")
                        return@handler
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        runCatching {
                            // A rejected priority request is only logged; the connection goes on
                            // without it.
                            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                        }.exceptionOrNull()?.let { logFailure("priority", it) }
                        // Service discovery normally starts from onMtuChanged. If the MTU request
                        // is rejected, discovery starts here instead, and the attempt fails only
                        // when both requests are rejected.
                        if (!gatt.requestMtu(512) && !gatt.discoverServices()) {
                            failAttempt(attempt, "service_discovery_rejected")
                        }
                    }
                }
            }

            override fun onMtuChanged(
                gatt: BluetoothGatt,
                mtu: Int,
                status: Int,
            ) {
                runOnWorker handler@{
                    if (!isCurrent(attempt, gatt)) return@handler
                    logConnectionPhase(attempt, "mtu", status)
                    // Only a successful result within 23..600 is kept. A reported 517 becomes the
                    // MTU, while a failed exchange falls back to 23.
                    attempt.mtu = if (
                        status == BluetoothGatt.GATT_SUCCESS &&
                        mtu in 23..600
                    ) mtu else 23
                    // Discovery starts after the MTU callback whether or not the exchange
                    // succeeded.
                    if (!gatt.discoverServices()) failAttempt(attempt, "service_discovery_rejected")
                }
            }

            override fun onServiceChanged(gatt: BluetoothGatt) {
                runOnWorker handler@{
                    if (!isCurrent(attempt, gatt)) return@handler
                    logConnectionPhase(attempt, "service_changed", status = null)
                    // Any service change ends the attempt; the characteristics it holds came from
                    // the earlier discovery.
                    failAttempt(attempt, "service_changed")
                }
            }

            override fun onServicesDiscovered(
                gatt: BluetoothGatt,
                status: Int,
            ) {
                runOnWorker handler@{
                    if (!isCurrent(attempt, gatt)) return@handler
                    logConnectionPhase(attempt, "service_discovery", status)
                    val service = gatt.getService(SERVICE_UUID)
                    val rx = service?.getCharacteristic(RX_UUID)
                    val tx = service?.getCharacteristic(TX_UUID)
                    val cccd = tx?.getDescriptor(CCCD_UUID)
                    // The service, both characteristics, the descriptor and local notification
                    // enabling must all succeed, or the attempt fails as service_setup_failed.
                    if (
                        status != BluetoothGatt.GATT_SUCCESS ||
                        rx == null ||
                        tx == null ||
                        cccd == null ||
                        !gatt.setCharacteristicNotification(tx, true)
                    ) {
                        failAttempt(attempt, "service_setup_failed")
                        return@handler
                    }
                    attempt.receiveCharacteristic = rx
                    // From API 33 writeDescriptor takes the value and returns a status code; older
                    // versions read the descriptor's stored value and return a boolean.
                    val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(
                            cccd,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        ) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        gatt.writeDescriptor(cccd)
                    }
                    if (!written) failAttempt(attempt, "notification_setup_rejected")
                }
            }

            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int,
            ) {
                runOnWorker handler@{
                    // Only the notification descriptor's result matters here.
                    if (!isCurrent(attempt, gatt) || descriptor.uuid != CCCD_UUID) return@handler
                    logConnectionPhase(attempt, "notification_setup", status)
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failAttempt(attempt, "notification_setup_$status")
                        return@handler
                    }
                    // Being ready is what lets enqueueMessage, captureSender, captureGpsSender and
                    // setControlSession proceed.
                    attempt.isReady = true
                    attempt.onState(context.getString(R.string.ble_connected))
                    Log.i(TAG, "event=ble_link_ready mtu=${attempt.mtu}")
                }
            }

            @Deprecated("Android 12 and older compatibility")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
            ) {
                // The value is copied on the callback thread, so the worker gets this
                // notification's bytes even if the characteristic's value is replaced later.
                val bytes = characteristic.value?.copyOf() ?: return
                runOnWorker {
                    if (isCurrent(attempt, gatt) && characteristic.uuid == TX_UUID) {
                        receiveBytes(attempt, bytes)
                    }
                }
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                // Copied before the thread hop, like the older overload above.
                val bytes = value.copyOf()
                runOnWorker {
                    if (isCurrent(attempt, gatt) && characteristic.uuid == TX_UUID) {
                        receiveBytes(attempt, bytes)
                    }
                }
            }

            // Finishes the fragment in flight and pumps the next. Callbacks for other
            // characteristics, or when nothing is being written, are ignored.
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                runOnWorker handler@{
                    if (
                        !isCurrent(attempt, gatt) ||
                        characteristic.uuid != RX_UUID ||
                        !attempt.isWriting
                    ) {
                        return@handler
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failAttempt(attempt, "write_callback_$status")
                        return@handler
                    }
                    val frame = attempt.activeGpsFrame
                    // Ordinary fragment: its timeout ends, and the confirmed head of the queue is
                    // dropped.
                    if (frame == null) {
                        attempt.writeTimeout?.let(workerHandler::removeCallbacks)
                        attempt.writeTimeout = null
                        attempt.writeQueue.removeFirst()
                    } else {
                        // A GPS frame that expires between fragments fails the whole link, because
                        // part of its line is already on the wire.
                        if (
                            frame.request.remainingLifetimeNanos(SystemClock.elapsedRealtimeNanos()) == 0L
                        ) {
                            failAttempt(attempt, "gps_frame_expired")
                            return@handler
                        }
                        // Example: with a 300-byte frame and 182-byte fragments, the offset goes
                        // 0, then 182, then 300, and the request completes as delivered.
                        frame.offset += attempt.writingFragmentSize
                        if (frame.offset >= frame.bytes.size) {
                            attempt.activeGpsFrame = null
                            cancelWriteWait(attempt)
                            frame.request.complete(true)
                        }
                    }
                    attempt.writingFragmentSize = 0
                    attempt.isWriting = false
                    // A successful write resets the busy backoff.
                    attempt.writeRetryDelayMillis = WRITE_RETRY_INITIAL_MILLIS
                    pump(attempt)
                }
            }
        }

    /**
     * Works only for an existing attempt that is ready, because enqueueMessage checks readiness;
     * it returns false otherwise.
     */
    fun sendHandshake(message: JSONObject): Boolean {
        // Only dev_info and auth_* messages are accepted here. They go through the
        // connection's ordered worker queue like later control events.
        if (message.optString("t") != "dev_info" && !message.optString("t").startsWith("auth_")) {
            return false
        }
        val attempt = connectionAttempt ?: return false
        return enqueueMessage(attempt, message)
    }

    /**
     * Throws IllegalStateException with transport_unavailable unless the current attempt is ready.
     * The session then encodes every later control message and GPS frame.
     */
    internal fun setControlSession(session: SecureControlSession) {
        val attempt = connectionAttempt?.takeIf { it.isReady }
            ?: error("transport_unavailable")
        attempt.controlSession = session
    }

    /**
     * The returned closure is bound to the attempt that is current now; after close or a new
     * connect it returns false, because enqueueMessage compares identities.
     */
    fun captureSender(): ((JSONObject) -> Boolean)? {
        val attempt = connectionAttempt?.takeIf { it.isReady }
        return attempt?.let { activeAttempt ->
            { message -> enqueueMessage(activeAttempt, message) }
        }
    }

    /**
     * Returns null unless ready. Like captureSender, the sender stays bound to this attempt.
     */
    internal fun captureGpsSender(): GpsTransportSender? {
        val attempt = connectionAttempt?.takeIf { it.isReady } ?: return null
        return object : GpsTransportSender {
            /**
             * Replaces any unsent request, failing it as undelivered, and returns true as soon as
             * the new one is stored, before any byte is written.
             */
            override fun sendLocation(request: GpsWriteRequest): Boolean {
                if (connectionAttempt !== attempt || !attempt.isReady) return false
                val replaced = attempt.pendingGpsWrite.getAndSet(request)
                replaced?.complete(delivered = false)
                scheduleGpsPump(attempt)
                return true
            }

            /**
             * Clears the pending slot only if it still holds a request with this shareId. The
             * compare-and-set loop retries when sendLocation swaps in a request between the read
             * and the clear.
             */
            override fun cancelPending(shareId: Long) {
                while (true) {
                    val pending = attempt.pendingGpsWrite.get() ?: break
                    if (pending.shareId != shareId) break
                    if (attempt.pendingGpsWrite.compareAndSet(pending, null)) {
                        pending.complete(delivered = false)
                        break
                    }
                }
                scheduleGpsPump(attempt)
            }

            /**
             * Subject to the same identity and readiness checks as captureSender.
             */
            override fun sendControl(message: JSONObject): Boolean =
                enqueueMessage(attempt, message)
        }
    }

    /**
     * Wakes pump for GPS work from any thread; if a pump task is already queued, this call adds
     * nothing.
     */
    private fun scheduleGpsPump(attempt: ConnectionAttempt) {
        if (!attempt.isGpsPumpScheduled.compareAndSet(false, true)) return
        runOnWorker {
            // The flag is cleared before the work runs, so a sendLocation after this point queues
            // another pump.
            attempt.isGpsPumpScheduled.set(false)
            if (connectionAttempt === attempt && attempt.isReady) {
                // The request being attempted was replaced or cancelled. Its timeout and retry are
                // cancelled because pump will not run while writeRetry is set.
                if (
                    attempt.waitingGpsWrite != null &&
                    attempt.waitingGpsWrite !== attempt.pendingGpsWrite.get()
                ) {
                    cancelWriteWait(attempt)
                    attempt.waitingGpsWrite = null
                }
                pump(attempt)
            } else {
                // If the attempt is gone or not ready, the pending request is failed instead of
                // left waiting.
                val pending = attempt.pendingGpsWrite.getAndSet(null)
                pending?.complete(delivered = false)
            }
        }
    }

    /**
     * Hands the holder the ordinary sender, or null when the link is not ready.
     */
    fun confirmCurrentDevice() {
        // The send closure schedules each frame onto the BLE worker, preserving per-link frame order.
        AirPushPhoneLinkHolder.attachBle(captureSender())
    }

    /**
     * Detaches this link from the holder without closing the connection.
     */
    fun suspendBusiness() {
        AirPushPhoneLinkHolder.attachBle(null)
    }

    /**
     * Returns true when the message was accepted for the worker, before any write happens. The
     * worker may still drop it if the attempt ends first.
     */
    private fun enqueueMessage(
        attempt: ConnectionAttempt,
        message: JSONObject,
    ): Boolean {
        if (connectionAttempt !== attempt || !attempt.isReady) return false
        // JSONObject is deliberately mutable. Snapshot the encoded protocol value before
        // crossing the non-blocking BLE worker boundary so later caller edits cannot race
        // serialization or reveal a partially prepared object.
        val snapshot = message.toString()
        runOnWorker {
            // The attempt may have closed or failed between accepting the message and this task
            // running.
            if (connectionAttempt !== attempt || !attempt.isReady) return@runOnWorker
            val value = JSONObject(snapshot)
            val wire = try {
                // auth_* messages are always sent as plain JSON, and dev_info only until a control
                // session is set; everything else must be encoded by the session, and a missing
                // session fails the attempt.
                if (value.optString("t").startsWith("auth_") ||
                    (value.optString("t") == "dev_info" && attempt.controlSession == null)
                ) {
                    value
                } else {
                    requireNotNull(attempt.controlSession).encode(value)
                }
            } catch (error: Exception) {
                failAttempt(attempt, "control_encode_failed")
                return@runOnWorker
            }
            // Each message is one UTF-8 line ending in a newline, which receiveBytes on the other
            // side uses as the frame boundary.
            val bytes = "${wire}\n".toByteArray(Charsets.UTF_8)
            // Fragments are the MTU minus the 3-byte ATT write header, kept within 20..512. An MTU
            // of 185 gives 182-byte fragments, so a 400-byte line becomes 182, 182 and 36 bytes;
            // the default 23 gives 20.
            val chunkSize = (attempt.mtu - 3).coerceIn(20, 512)
            var offset = 0
            while (offset < bytes.size) {
                val end = minOf(bytes.size, offset + chunkSize)
                attempt.writeQueue.addLast(bytes.copyOfRange(offset, end))
                offset = end
            }
            pump(attempt)
        }
        return true
    }

    // Writes one fragment at a time. An active GPS frame is finished first; queued
    // ordinary fragments go before a new GPS frame.
    private fun pump(attempt: ConnectionAttempt) {
        // Only one fragment may be in flight, and nothing is sent while a busy retry is scheduled;
        // both write callbacks and retries call pump again.
        if (
            connectionAttempt !== attempt ||
            !attempt.isReady ||
            attempt.isWriting ||
            attempt.writeRetry != null
        ) {
            return
        }
        val gatt = attempt.gatt ?: return
        val characteristic = attempt.receiveCharacteristic ?: return
        // Recomputed here because GPS frames are cut at pump time, while ordinary messages were
        // cut when they were queued.
        val chunkSize = (attempt.mtu - 3).coerceIn(20, 512)
        val activeGpsFrame = attempt.activeGpsFrame
        // An active frame already has bytes on the wire, so letting it expire fails the link
        // instead of dropping it.
        if (
            activeGpsFrame != null &&
            activeGpsFrame.request.remainingLifetimeNanos(SystemClock.elapsedRealtimeNanos()) == 0L
        ) {
            failAttempt(attempt, "gps_frame_expired")
            return
        }
        // Queued ordinary fragments are sent only when no GPS frame is partly written.
        val ordinaryFragment = if (activeGpsFrame == null) attempt.writeQueue.peekFirst() else null
        // A queued ordinary fragment pre-empts a GPS request that was not yet accepted, so that
        // request's timeout and retry are cancelled.
        if (ordinaryFragment != null && attempt.waitingGpsWrite != null) {
            cancelWriteWait(attempt)
            attempt.waitingGpsWrite = null
        }
        // A new GPS request is taken only when nothing else is active or queued.
        val pendingRequest = if (activeGpsFrame == null && ordinaryFragment == null) {
            attempt.pendingGpsWrite.get()
        } else {
            null
        }
        val newGpsFrame = pendingRequest?.let { request ->
            val plain = request.frameIfCurrent() ?: run {
                attempt.pendingGpsWrite.compareAndSet(request, null)
                request.complete(delivered = false)
                cancelWriteWait(attempt)
                attempt.waitingGpsWrite = null
                if (attempt.pendingGpsWrite.get() != null) scheduleGpsPump(attempt)
                return
            }
            attempt.waitingGpsWrite = request
            // GPS frames always go through the control session; a missing session or encode error
            // fails the request and then the link.
            val wire = try {
                requireNotNull(attempt.controlSession)
                    .encode(JSONObject(String(plain, Charsets.UTF_8)))
            } catch (error: Exception) {
                request.complete(delivered = false)
                failAttempt(attempt, "gps_control_encode_failed")
                return
            }
            GpsFrame(request, "${wire}\n".toByteArray(Charsets.UTF_8), 0)
        }

        // An active frame takes priority over a new one, and at most one of them is non-null when
        // there is no ordinary fragment.
        val source = activeGpsFrame ?: newGpsFrame
        // Nothing to write returns here, leaving the link idle until new work wakes pump.
        val fragment = ordinaryFragment ?: source?.let { frame ->
            frame.bytes.copyOfRange(frame.offset, minOf(frame.offset + chunkSize, frame.bytes.size))
        } ?: return
        val request = source?.request
        // An existing timeout is kept, so a GPS frame is timed once for all its fragments and a
        // retried fragment keeps its first deadline.
        if (attempt.writeTimeout == null) {
            // GPS writes wait at most the request's remaining lifetime, so a request with 250 ms
            // left gets a 250 ms timer; ordinary writes wait 10 s.
            val initialTimeout = request?.remainingLifetimeMillis(
                SystemClock.elapsedRealtimeNanos(),
            ) ?: WRITE_TIMEOUT_MILLIS
            if (request != null && initialTimeout == 0L) {
                // An expired GPS request is dropped, or fails the link once it is partly written.
                if (activeGpsFrame != null) {
                    failAttempt(attempt, "gps_frame_expired")
                } else {
                    attempt.pendingGpsWrite.compareAndSet(request, null)
                    attempt.waitingGpsWrite = null
                    request.complete(delivered = false)
                    if (attempt.pendingGpsWrite.get() != null) scheduleGpsPump(attempt)
                }
                return
            }
            val timeout = object : Runnable {
                override fun run() {
                    if (!isCurrent(attempt, gatt) || attempt.writeTimeout !== this) return
                    // The timed-out GPS request never became the active frame, so it is dropped
                    // and the queue continues; a timeout during an active frame or an ordinary
                    // write fails the link.
                    if (request != null && attempt.activeGpsFrame?.request !== request) {
                        cancelWriteWait(attempt)
                        attempt.pendingGpsWrite.compareAndSet(request, null)
                        attempt.waitingGpsWrite = null
                        request.complete(delivered = false)
                        pump(attempt)
                    } else {
                        failAttempt(attempt, if (request == null) "write_timeout" else "gps_frame_expired")
                    }
                }
            }
            attempt.writeTimeout = timeout
            workerHandler.postDelayed(timeout, initialTimeout)
        }
        // Both values are set before the write call, because onCharacteristicWrite reads them.
        attempt.writingFragmentSize = fragment.size
        attempt.isWriting = true
        val status = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(
                    characteristic,
                    fragment,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                )
            } else {
                @Suppress("DEPRECATION")
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                @Suppress("DEPRECATION")
                characteristic.value = fragment
                @Suppress("DEPRECATION", "ktlint:standard:property-naming")
                if (gatt.writeCharacteristic(characteristic)) {
                    BluetoothGatt.GATT_SUCCESS
                } else {
                    LEGACY_WRITE_REJECTED
                }
            }
        } catch (error: Exception) {
            logFailure("write", error)
            failAttempt(attempt, "write_exception_${error.javaClass.simpleName}")
            return
        }
        // The stack accepted the write. A new GPS frame becomes active only now, so a rejected
        // first fragment leaves the request pending for retry.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newGpsFrame != null) {
                attempt.activeGpsFrame = newGpsFrame
                attempt.waitingGpsWrite = null
                // compare-and-set leaves a newer request that arrived meanwhile in the slot.
                attempt.pendingGpsWrite.compareAndSet(pendingRequest, null)
            }
            return
        }
        attempt.isWriting = false
        // A busy stack, or a false return before API 33, schedules the same choice again after a
        // backoff delay instead of failing.
        if (
            status == BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY ||
            status == LEGACY_WRITE_REJECTED
        ) {
            // The warning is logged only for the first retry of a run; every retry doubles the
            // next delay up to 1000 ms.
            val delay = attempt.writeRetryDelayMillis
            if (delay == WRITE_RETRY_INITIAL_MILLIS) {
                Log.w(TAG, "event=ble_write_deferred sdk=${Build.VERSION.SDK_INT} status=$status")
            }
            val retry = Runnable {
                attempt.writeRetry = null
                if (isCurrent(attempt, gatt)) pump(attempt)
            }
            attempt.writeRetry = retry
            attempt.writeRetryDelayMillis = minOf(WRITE_RETRY_MAX_MILLIS, delay * 2)
            workerHandler.postDelayed(retry, delay)
            return
        }
        // Any other status fails the attempt.
        failAttempt(attempt, "write_rejected_$status")
    }

    /**
     * Cancels the write timeout and the busy retry and resets the backoff; it does not touch the
     * queue or the GPS slots.
     */
    private fun cancelWriteWait(attempt: ConnectionAttempt) {
        attempt.writeTimeout?.let(workerHandler::removeCallbacks)
        attempt.writeTimeout = null
        attempt.writeRetry?.let(workerHandler::removeCallbacks)
        attempt.writeRetry = null
        attempt.writeRetryDelayMillis = WRITE_RETRY_INITIAL_MILLIS
    }

    /**
     * Drops all outgoing work, closes the control session and fails both the pending and the
     * active GPS request as undelivered.
     */
    private fun clearPendingWrites(attempt: ConnectionAttempt) {
        cancelWriteWait(attempt)
        attempt.isWriting = false
        attempt.writingFragmentSize = 0
        attempt.waitingGpsWrite = null
        attempt.writeQueue.clear()
        attempt.controlSession?.close()
        attempt.controlSession = null
        attempt.pendingGpsWrite.getAndSet(null)?.complete(delivered = false)
        attempt.activeGpsFrame?.request?.complete(delivered = false)
        attempt.activeGpsFrame = null
    }

    /**
     * Splits the stream at newline bytes; each complete line that is not empty is parsed as JSON,
     * and lines that do not parse are logged and skipped.
     */
    private fun receiveBytes(attempt: ConnectionAttempt, bytes: ByteArray) {
        for (byte in bytes) {
            if (byte == '\n'.code.toByte()) {
                val line = attempt.receiveFrame.toByteArray()
                attempt.receiveFrame.reset()
                if (line.isNotEmpty()) {
                    try {
                        attempt.onMessage(JSONObject(String(line, Charsets.UTF_8)))
                    } catch (error: Exception) {
                        logFailure("parse_frame", error)
                    }
                    // onMessage may close or replace the connection, so any bytes left in this
                    // notification are discarded.
                    if (connectionAttempt !== attempt) return
                }
            } else {
                // With the 6 MiB limit, the byte that would make the buffer exceed it fails the
                // attempt instead of being stored.
                if (attempt.receiveFrame.size() >= MAX_JSON_LINE_BYTES) {
                    failAttempt(attempt, "frame_too_large")
                    return
                }
                attempt.receiveFrame.write(byte.toInt())
            }
        }
    }

    /**
     * State of one discovery scan; a new instance per scanDevices call.
     */
    private class DiscoveryAttempt(
        val scanner: BluetoothLeScanner,
        val onDevice: (name: String, address: String) -> Unit,
        val onDone: () -> Unit,
        val onError: (String) -> Unit,
    ) {
        var callback: ScanCallback? = null
        var timeout: Runnable? = null
        /**
         * Last name reported per upper-case address, used to report a device again only when its
         * name changes.
         */
        val reportedNames = mutableMapOf<String, String>()
    }

    /**
     * Returns false without calling any callback when no scanner is available, a discovery is
     * already running, or a connection scan is in progress. Otherwise exactly one of onDone or
     * onError follows, unless stopDiscover or close cancels the scan first.
     */
    fun scanDevices(
        durationMs: Long,
        targetAddress: String?,
        onDevice: (name: String, address: String) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ): Boolean {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val scanner = runCatching { adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner }
            .getOrNull() ?: return false
        val attempt = DiscoveryAttempt(scanner, onDevice, onDone, onError)
        synchronized(stateLock) {
            // The busy checks and clearing the cache happen under one lock, so two callers cannot
            // both start a discovery.
            if (discoveryAttempt != null || connectionAttempt?.isScanning == true) return false
            // A new discovery scan starts with an empty device cache.
            discoveredDevices.clear()
            discoveryAttempt = attempt
        }
        // The scan itself is started on the worker thread.
        runOnWorker {
            // stopDiscover may have run before this task.
            if (discoveryAttempt !== attempt) return@runOnWorker
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    runOnWorker handler@{
                        if (discoveryAttempt !== attempt) return@handler
                        val address = result.device.address
                        // A targetAddress narrows results in the filter and again here, ignoring
                        // case.
                        if (
                            targetAddress != null &&
                                !targetAddress.equals(address, ignoreCase = true)
                        ) {
                            return@handler
                        }
                        val key = address.uppercase(Locale.ROOT)
                        // A result without a complete name keeps the name reported earlier; if
                        // there is none, the device is reported with an empty name.
                        val name = completeAdvertisedName(result)
                            ?: attempt.reportedNames[key]
                            ?: ""
                        synchronized(stateLock) {
                            // Evict the oldest entry when the cache is full.
                            if (
                                key !in discoveredDevices &&
                                discoveredDevices.size >= MAX_DISCOVERED_DEVICES
                            ) {
                                // Removes the first inserted key. Updating an existing device
                                // keeps its position, so the device first seen earliest goes
                                // first.
                                discoveredDevices.remove(discoveredDevices.keys.first())
                            }
                            discoveredDevices[key] = DiscoveredDevice(
                                result.device,
                                name.ifBlank { null },
                                SystemClock.elapsedRealtime(),
                            )
                        }
                        // put returns the previous name, so a device is reported on its first
                        // result and again when its name changes. For example "" then "Car" fires
                        // twice, but "Car" twice fires once.
                        if (attempt.reportedNames.put(key, name) != name) {
                            attempt.onDevice(name, address)
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    runOnWorker handler@{
                        if (discoveryAttempt !== attempt) return@handler
                        Log.w(TAG, "event=ble_discovery_failed code=$errorCode")
                        finishDiscovery(attempt, "device_scan_failed")
                    }
                }
            }
            attempt.callback = callback
            // Reaching the timeout is a normal end and reports onDone.
            val timeout = Runnable { finishDiscovery(attempt, null) }
            attempt.timeout = timeout
            try {
                val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID))
                if (targetAddress != null) filter.setDeviceAddress(targetAddress.uppercase(Locale.ROOT))
                scanner.startScan(
                    listOf(filter.build()),
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    callback,
                )
                // The duration is clamped to 1..10000 ms, so 0 becomes 1 ms and 30000 becomes 10
                // s.
                workerHandler.postDelayed(timeout, durationMs.coerceIn(1, DISCOVERY_TIMEOUT_MILLIS))
            } catch (error: Exception) {
                logFailure("start_discovery", error)
                finishDiscovery(attempt, "device_scan_not_started")
            }
        }
        return true
    }

    /**
     * Cancels without calling onDone or onError; clearing the field first makes any later
     * finishDiscovery for this attempt do nothing.
     */
    fun stopDiscover() {
        val attempt = synchronized(stateLock) {
            discoveryAttempt?.also { discoveryAttempt = null }
        } ?: return
        runOnWorker { releaseDiscovery(attempt) }
    }

    // Only the caller that clears the current discovery attempt under the lock reports
    // its outcome, so at most one terminal callback fires.
    private fun finishDiscovery(attempt: DiscoveryAttempt, error: String?) {
        val current = synchronized(stateLock) {
            if (discoveryAttempt !== attempt) return@synchronized false
            discoveryAttempt = null
            true
        }
        if (!current) return
        releaseDiscovery(attempt)
        if (error == null) attempt.onDone() else attempt.onError(error)
    }

    /**
     * Removes the timeout, stops the scan and clears reported names; it does not touch the device
     * cache.
     */
    private fun releaseDiscovery(attempt: DiscoveryAttempt) {
        attempt.timeout?.let(workerHandler::removeCallbacks)
        attempt.callback?.let { callback ->
            runCatching { attempt.scanner.stopScan(callback) }
                .onFailure { logFailure("stop_discovery", it) }
        }
        attempt.reportedNames.clear()
    }

    /**
     * Walks the length-type-data structures of the raw advertisement and returns the first
     * complete local name that is not blank, or null.
     */
    private fun completeAdvertisedName(result: ScanResult): String? {
        val record = result.scanRecord?.bytes ?: return null
        var offset = 0
        while (offset < record.size) {
            // Each structure begins with a length byte that counts the type byte and the data.
            val length = record[offset].toInt() and 0xff
            // A zero length ends the significant part of the record.
            if (length == 0) return null
            // A structure that would run past the end of the record stops the search.
            if (length < 1 || offset + length >= record.size) return null
            if ((record[offset + 1].toInt() and 0xff) == COMPLETE_LOCAL_NAME) {
                // length - 1 leaves out the type byte. For example, length 5 followed by the type
                // gives 4 name bytes starting at offset + 2.
                return String(record, offset + 2, length - 1, Charsets.UTF_8).takeIf(String::isNotBlank)
            }
            // Skips the length byte plus the length it declares, landing on the next structure.
            offset += length + 1
        }
        return null
    }

    /**
     * Safe to call more than once: it clears scanning, cancels the timeout, stops the scan if a
     * callback exists, and forgets the callback.
     */
    private fun stopConnectionScan(attempt: ConnectionAttempt) {
        attempt.isScanning = false
        attempt.scanTimeout?.let(workerHandler::removeCallbacks)
        attempt.scanTimeout = null
        attempt.scanCallback?.let {
            runCatching { attempt.scanner?.stopScan(it) }
                .onFailure { error -> logFailure("stop_connection_scan", error) }
        }
        attempt.scanCallback = null
    }

    /**
     * A callback counts only if its attempt is current and it comes from the GATT handle this
     * attempt still holds.
     */
    private fun isCurrent(
        attempt: ConnectionAttempt,
        gatt: BluetoothGatt,
    ) = connectionAttempt === attempt && attempt.gatt === gatt

    /**
     * Tears down a current attempt and notifies its owner. Unlike close, connectionAttempt stays
     * set, so later stale checks still pass until close or connect replaces it.
     */
    private fun failAttempt(attempt: ConnectionAttempt, reason: String) {
        if (connectionAttempt !== attempt) return
        attempt.isReady = false
        stopConnectionScan(attempt)
        clearPendingWrites(attempt)
        attempt.receiveFrame.reset()
        val gatt = attempt.gatt
        // The handle is cleared before closing, so isCurrent rejects any callback that is still in
        // flight.
        attempt.gatt = null
        closeGatt(gatt)
        // Removes this link from the holder so no new business traffic is routed to it.
        AirPushPhoneLinkHolder.attachBle(null)
        Log.w(
            TAG,
            "event=ble_connection_failed phase=${attempt.phase} reason=$reason " +
                "elapsed_ms=${SystemClock.elapsedRealtime() - attempt.startedElapsedMillis}",
        )
        attempt.onUnavailable()
    }

    /**
     * Detaches the connection at once so every identity check fails from now on; cleanup of the
     * old attempt runs later on the worker, and onUnavailable is not called.
     */
    fun close() {
        val attempt = synchronized(stateLock) {
            connectionAttempt.also { connectionAttempt = null }
        }
        // Detach business access synchronously, then release Android resources on the worker thread.
        AirPushPhoneLinkHolder.attachBle(null)
        stopDiscover()
        // Cleanup runs on the worker, so it does not overlap a pump or a callback that is already
        // running for this attempt.
        attempt?.let {
            runOnWorker {
                it.isReady = false
                stopConnectionScan(it)
                clearPendingWrites(it)
                it.receiveFrame.reset()
                closeGatt(it.gatt)
                it.gatt = null
            }
        }
    }

    /**
     * Disconnects and then closes; each step's failure is logged and does not stop the other.
     */
    private fun closeGatt(gatt: BluetoothGatt?) {
        runCatching { gatt?.disconnect() }.onFailure { logFailure("disconnect_gatt", it) }
        runCatching { gatt?.close() }.onFailure { logFailure("close_gatt", it) }
    }

    /**
     * Every worker task is wrapped, so an exception thrown by an operation or a caller callback is
     * logged and does not reach the handler's thread.
     */
    private fun runOnWorker(operation: () -> Unit) {
        val guarded = Runnable {
            try {
                operation()
            } catch (error: Exception) {
                logFailure("worker_callback", error)
            }
        }
        // On the worker thread the operation runs at once, ahead of tasks already queued; from
        // other threads it is posted in order.
        if (Looper.myLooper() === workerHandler.looper) guarded.run() else workerHandler.post(guarded)
    }

    /**
     * Only the operation and the exception class are logged.
     */
    private fun logFailure(operation: String, error: Throwable) {
        Log.w(TAG, "event=ble_operation_failed operation=$operation error=${error.javaClass.simpleName}")
    }
}
