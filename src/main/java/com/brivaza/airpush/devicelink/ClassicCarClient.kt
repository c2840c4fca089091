/*
 * Keeps one Bluetooth Classic RFCOMM session to a bonded car unit chosen by address. It connects
 * with bounded retries under a caller deadline, reads newline-delimited JSON on the connecting
 * coroutine, and funnels every outbound frame through one queue-draining coroutine so frames never
 * interleave. All mutable link state sits behind stateLock and is tagged with a generation counter
 * that connect and close bump. Every read, write, timer and failure path compares its captured
 * generation before acting, so work left over from an old session does nothing. GPS frames keep
 * only the newest pending frame and must finish writing within the frame's lifetime, or the link
 * is torn down.
 */
package com.brivaza.airpush.devicelink

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.DeviceTarget
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

// 车机端直连客户端：负责选择已绑定车机、维持单线 Bluetooth Classic 会话，
// 并把所有下行写入集中到唯一写线程，避免 GPS/命令/文件在输出流上交错。
internal class ClassicCarClient(context: Context) {
    /**
     * Lifecycle: IDLE after close, CONNECTING during connect, READY once the socket is installed,
     * FAILED after failConnection. failConnection ignores IDLE and FAILED, so it acts at most once
     * per generation.
     */
    enum class Phase { IDLE, CONNECTING, READY, FAILED }

    /**
     * Unit of work for the writer coroutine. generation is the session it was built for, and
     * processWrite calls onComplete exactly once: false when the session is stale or the write
     * throws.
     */
    private data class WriteRequest(
        val generation: Int,
        val write: (OutputStream) -> Unit,
        val onComplete: (Boolean) -> Unit
    )

    /**
     * Pairs a GPS request with the generation of the sender that produced it, so a frame from an
     * older session is never written on a newer socket.
     */
    internal class PendingGpsWrite(
        val generation: Int,
        val request: GpsWriteRequest
    ) {
        /**
         * Guarded by stateLock and set only while the frame is being written. Either the deadline
         * coroutine or the write's finally block clears it, but only if it still points at their
         * own job.
         */
        var deadlineJob: Job? = null
    }

    /**
     * Raised by the read path for malformed or oversized input. readMessages catches it, and the
     * session then ends through failConnection.
     */
    private class ClassicProtocolException(message: String) : Exception(message)

    /**
     * The application context is used for the system service lookup, the permission check and
     * getString, so the caller's context is not retained.
     */
    private val appContext = context.applicationContext

    // 阻塞式 Bluetooth IO 都在 IO 调度器上运行。
    private val clientScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("airpush-classic-link")
    )
    /**
     * Guards generation, phase, sockets, outputStream, both GPS slots, the scheduling flag and the
     * callbacks. Callbacks and socket closes are run after leaving it.
     */
    internal val stateLock = Any()
    /**
     * Unbounded, so trySend fails only if the channel is closed; enqueueing never blocks a caller.
     */
    private val writeQueue = Channel<WriteRequest>(Channel.UNLIMITED)

    /**
     * Volatile so isConnecting and connectionPhase can read it without taking stateLock; every
     * write to it happens under the lock.
     */
    @Volatile
    internal var phase = Phase.IDLE
    /**
     * Incremented by connect and close only. Code captures it when work starts and compares it
     * before touching shared state.
     */
    internal var generation = 0
    // pendingGpsWrite 只保留最新一帧，新帧会替换并结束旧帧；
    // activeGpsWrite 是写线程已取走、正在写入的帧。
    private var pendingGpsWrite: PendingGpsWrite? = null
    private var activeGpsWrite: PendingGpsWrite? = null
    /**
     * Ensures at most one GPS WriteRequest sits in the queue at a time. It is cleared in that
     * task's onComplete, or when trySend refuses the task.
     */
    private var isGpsWriteScheduled = false
    private var socket: BluetoothSocket? = null
    /**
     * Holds the socket that is still inside connect(), so close, a newer connect, failConnection
     * or the attempt's deadline timer can close it and unblock the call.
     */
    internal var connectingSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    @Volatile
    private var connectedDevice: BluetoothDevice? = null
    @Volatile
    private var confirmedDeviceName: String? = null
    /**
     * Volatile because it is swapped outside stateLock by connect, close and setControlSession,
     * while controlFrame reads it on the writer coroutine.
     */
    @Volatile
    private var controlSession: SecureControlSession? = null
    /**
     * The three callbacks are replaced on every connect and always read under stateLock, so each
     * delivery goes to the callbacks of the session whose generation matches.
     */
    private var stateCallback: (String) -> Unit = {}
    private var messageCallback: (JSONObject) -> Unit = {}
    private var unavailableCallback: () -> Unit = {}

    init {
        // There is a single consumer, so queued writes run strictly in enqueue order and one at a
        // time. This is what keeps a file header and its body adjacent on the stream.
        clientScope.launch {
            for (request in writeQueue) processWrite(request)
        }
    }

    fun isConnecting(): Boolean = phase == Phase.CONNECTING

    // 每次连接或关闭都会递增 generation。读循环、写线程和失败回调都先比对 generation，
    // 因而过期 socket 的异常不能清掉新会话，也不会投递过期的状态回调。
    fun connect(
        target: DeviceTarget,
        deadlineElapsedMillis: Long,
        onState: (String) -> Unit,
        onMessage: (JSONObject) -> Unit,
        onUnavailable: () -> Unit
    ) {
        // Values captured inside the lock are acted on after it. Completing requests and closing
        // sockets outside the lock keeps a re-entrant callback from running while stateLock is
        // held.
        val connectGeneration: Int
        val failedGpsWrites: List<GpsWriteRequest>
        val sockets: Pair<BluetoothSocket?, BluetoothSocket?>
        // The previous session's keys must not carry over to the new handshake.
        controlSession?.close()
        controlSession = null
        synchronized(stateLock) {
            // From here on, every reader, writer and timer of the previous session sees a
            // mismatched generation and stops without emitting state.
            generation += 1
            connectGeneration = generation
            // Pending or active GPS frames of the old session are pulled out here and their
            // deadline jobs cancelled. They are then completed with false below.
            failedGpsWrites = takeGpsWritesLocked()
            sockets = Pair(socket, connectingSocket)
            socket = null
            connectingSocket = null
            outputStream = null
            connectedDevice = null
            confirmedDeviceName = null
            phase = Phase.CONNECTING
            stateCallback = onState
            messageCallback = onMessage
            unavailableCallback = onUnavailable
            // The phone link loses its Classic sender until confirmCurrentDevice attaches a new
            // one after the handshake.
            AirPushPhoneLinkHolder.attachClassic(null)
        }
        failedGpsWrites.forEach { it.complete(false) }
        // Closing the old sockets makes a blocked read() or connect() on them throw. The
        // generation checks then keep that error silent.
        closeSockets(sockets.first, sockets.second)
        emitState(connectGeneration, R.string.classic_connecting)
        // Runs on Dispatchers.IO because selectDevice, connect() and the read loop block.
        clientScope.launch {
            try {
                val manager = appContext.getSystemService(BluetoothManager::class.java)
                val bluetoothAdapter = manager?.adapter
                // A missing BluetoothManager, a null adapter and a disabled adapter all end here
                // as classic_unsupported.
                if (bluetoothAdapter?.isEnabled != true) {
                    failConnection(
                        connectGeneration,
                        R.string.classic_unsupported,
                        notifyUnavailable = true,
                        expectedSocket = null,
                        expectedGpsWrite = null
                    )
                    return@launch
                }

                // Any exception thrown while querying bonded devices reaches the catch below and
                // is reported as classic_connect_failed.
                val device = selectDevice(bluetoothAdapter, target)
                if (device == null) {
                    failConnection(
                        connectGeneration,
                        R.string.classic_device_not_found,
                        notifyUnavailable = true,
                        expectedSocket = null,
                        expectedGpsWrite = null
                    )
                    return@launch
                }

                val connectedSocket = connectWithRetry(
                    adapter = bluetoothAdapter,
                    device = device,
                    expectedGeneration = connectGeneration,
                    deadlineElapsedMillis = deadlineElapsedMillis
                )
                if (connectedSocket == null) {
                    failConnection(
                        connectGeneration,
                        R.string.classic_connect_failed,
                        notifyUnavailable = true,
                        expectedSocket = null,
                        expectedGpsWrite = null
                    )
                    return@launch
                }

                // Checked again because close or a newer connect may have run while connect() was
                // blocking. The identity test on connectingSocket confirms this exact attempt is
                // still the tracked one.
                val isCurrent = synchronized(stateLock) {
                    if (
                        generation == connectGeneration &&
                        phase == Phase.CONNECTING &&
                        connectingSocket === connectedSocket
                    ) {
                        connectingSocket = null
                        socket = connectedSocket
                        // The stream is captured once. processWrite and the GPS task later compare
                        // against it by identity to detect a session change.
                        outputStream = connectedSocket.outputStream
                        connectedDevice = device
                        phase = Phase.READY
                        true
                    } else {
                        false
                    }
                }
                if (!isCurrent) {
                    // A socket that connected after being superseded is closed here, because
                    // nothing else refers to it.
                    closeSockets(connectedSocket, null)
                    return@launch
                }

                // 读不到设备名时退回到设备地址。
                val name = runCatching { device.name }.getOrNull() ?: device.address
                emitState(connectGeneration, R.string.classic_connected, name)
                // Blocks this coroutine for the life of the session. When it returns, the link has
                // already been failed or replaced.
                readMessages(connectedSocket, connectGeneration)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that scope cancellation is not reported as a
                // connection failure.
                throw cancellation
            } catch (error: Exception) {
                Log.w(TAG, "event=classic_connect_failed error=${error.javaClass.simpleName}")
                failConnection(
                    connectGeneration,
                    R.string.classic_connect_failed,
                    notifyUnavailable = true,
                    expectedSocket = null,
                    expectedGpsWrite = null
                )
            }
        }
    }

    /**
     * Mirrors connect's teardown but ends in IDLE, so later failures raised by the closed sockets
     * are ignored by failConnection. The disconnected status still reaches the current state
     * callback, because emitState runs with the new generation.
     */
    fun close() {
        controlSession?.close()
        controlSession = null
        val closeGeneration: Int
        val failedGpsWrites: List<GpsWriteRequest>
        val sockets: Pair<BluetoothSocket?, BluetoothSocket?>
        synchronized(stateLock) {
            generation += 1
            closeGeneration = generation
            failedGpsWrites = takeGpsWritesLocked()
            sockets = Pair(socket, connectingSocket)
            socket = null
            connectingSocket = null
            outputStream = null
            connectedDevice = null
            confirmedDeviceName = null
            phase = Phase.IDLE
            AirPushPhoneLinkHolder.attachClassic(null)
        }
        failedGpsWrites.forEach { it.complete(false) }
        closeSockets(sockets.first, sockets.second)
        emitState(closeGeneration, R.string.classic_disconnected)
    }

    /**
     * Requires READY, a non-null stream and the socket reporting itself connected. READY alone
     * does not imply the last two.
     */
    val isConnected: Boolean get() = synchronized(stateLock) {
        phase == Phase.READY && socket?.isConnected == true && outputStream != null
    }

    fun connectionPhase(): Phase = phase

    /**
     * A name set through updateDeviceName wins. Otherwise the platform name is read, and
     * runCatching turns any throw into null.
     */
    fun deviceName(): String? = confirmedDeviceName ?: runCatching { connectedDevice?.name }.getOrNull()

    fun deviceAddress(): String? = connectedDevice?.address

    /**
     * Blank names are ignored, so they cannot overwrite a name already confirmed.
     */
    fun updateDeviceName(name: String) {
        if (name.isNotBlank()) {
            confirmedDeviceName = name
        }
    }

    // 返回绑定当前连接 generation 的发送器；连接变化后发送会失败。
    fun captureSender(): ((JSONObject) -> Boolean)? {
        // Only a READY session with a stream yields a sender; otherwise the caller gets null.
        val expectedGeneration = synchronized(stateLock) {
            generation.takeIf { phase == Phase.READY && outputStream != null }
        } ?: return null
        return { message ->
            val messageSnapshot = message.toString()
            // true means only that the frame was queued. Write success is not reported, because
            // onComplete is empty.
            enqueueWrite(
                expectedGeneration = expectedGeneration,
                onComplete = {},
                write = { stream ->
                    stream.write(controlFrame(JSONObject(messageSnapshot)))
                    stream.flush()
                }
            )
        }
    }

    /**
     * Same generation capture as captureSender, plus a newest-frame-wins GPS path that shares the
     * writer coroutine.
     */
    internal fun captureGpsSender(): GpsTransportSender? {
        val expectedGeneration = synchronized(stateLock) {
            generation.takeIf { phase == Phase.READY && outputStream != null }
        } ?: return null
        return object : GpsTransportSender {
            override fun sendLocation(request: GpsWriteRequest): Boolean {
                // Refuses the frame once the session it was captured for is no longer READY.
                val replaced = synchronized(stateLock) {
                    if (
                        phase != Phase.READY ||
                        generation != expectedGeneration ||
                        outputStream == null
                    ) {
                        return false
                    }
                    // also returns the frame being replaced. Example: frames A then B arrive
                    // before the writer runs; A comes back here and is completed with false, and
                    // only B stays pending.
                    pendingGpsWrite.also {
                        pendingGpsWrite = PendingGpsWrite(expectedGeneration, request)
                    }
                }
                replaced?.request?.complete(false)
                // Does nothing if a GPS task is already queued. That task takes whatever frame is
                // pending when it runs, so B is what gets written.
                scheduleGpsWrite()
                return true
            }

            /**
             * Only a frame still waiting is removed; a frame the writer has already taken cannot
             * be withdrawn. Both generation and shareId must match.
             */
            override fun cancelPending(shareId: Long) {
                val removed = synchronized(stateLock) {
                    pendingGpsWrite?.takeIf {
                        it.generation == expectedGeneration &&
                            it.request.shareId == shareId
                    }.also {
                        if (it != null) {
                            pendingGpsWrite = null
                        }
                    }
                }
                removed?.request?.complete(false)
            }

            /**
             * Control messages go through the general FIFO queue and are not coalesced like GPS
             * frames.
             */
            override fun sendControl(message: JSONObject): Boolean {
                val messageSnapshot = message.toString()
                return enqueueWrite(
                    expectedGeneration = expectedGeneration,
                    onComplete = {},
                    write = { stream ->
                        stream.write(controlFrame(JSONObject(messageSnapshot)))
                        stream.flush()
                    }
                )
            }
        }
    }

    /**
     * Queues one writer task that takes the newest pending GPS frame at execution time. When that
     * task finishes, it schedules itself again if a newer frame arrived.
     */
    private fun scheduleGpsWrite() {
        val writeGeneration: Int
        // Every condition must hold to schedule; otherwise the frame stays pending, or is later
        // collected by takeGpsWritesLocked.
        synchronized(stateLock) {
            val request = pendingGpsWrite
            if (
                isGpsWriteScheduled ||
                request == null ||
                phase != Phase.READY ||
                request.generation != generation ||
                outputStream == null
            ) {
                return
            }
            isGpsWriteScheduled = true
            writeGeneration = request.generation
        }
        // Written inside the write lambda and read in onComplete. processWrite runs both one after
        // the other on the writer coroutine.
        var completedRequest: GpsWriteRequest? = null
        // 只有在帧的有效期内写完，才算这次 GPS 写入成功。
        var accepted = false
        val task = WriteRequest(
            generation = writeGeneration,
            write = { stream ->
                val accepting = synchronized(stateLock) {
                    // Moves the frame from pending to active under the lock, so a later
                    // sendLocation or cancelPending can no longer replace or cancel it.
                    pendingGpsWrite?.takeIf {
                        it.generation == writeGeneration &&
                            generation == writeGeneration &&
                            phase == Phase.READY
                    }?.also {
                        pendingGpsWrite = null
                        activeGpsWrite = it
                    }
                }
                completedRequest = accepting?.request
                val frame = completedRequest?.frameIfCurrent()
                if (accepting != null && frame != null) {
                    // If the session moved on since scheduling, the task returns without writing.
                    // onComplete then reports false, because accepted is still false.
                    val ownedSocket = synchronized(stateLock) {
                        socket?.takeIf {
                            generation == writeGeneration &&
                                phase == Phase.READY &&
                                outputStream === stream &&
                                activeGpsWrite === accepting
                        }
                    } ?: return@WriteRequest
                    // Lazy, so the timer cannot fire before deadlineJob is recorded on the frame
                    // under the lock; failConnection matches on activeGpsWrite at that point.
                    val deadlineJob = clientScope.launch(start = CoroutineStart.LAZY) {
                        val remainingNanos =
                            accepting.request.remainingLifetimeNanos(
                                SystemClock.elapsedRealtimeNanos()
                            )
                        // Rounds nanoseconds up to whole milliseconds. For example, 1_500_000 ns
                        // becomes (1_500_000 + 999_999) / 1_000_000 = 2 ms. A lifetime already
                        // used up gives 0 or a negative value, and delay returns at once.
                        delay((remainingNanos + 999_999L) / 1_000_000L)
                        // Clears the job reference only if this frame is still the active one; a
                        // frame already replaced is left alone.
                        synchronized(stateLock) {
                            if (activeGpsWrite === accepting) {
                                accepting.deadlineJob = null
                            }
                        }
                        // 写入超过帧的有效期时，只在该 socket 与该帧仍是当前的情况下断开连接。
                        failConnection(
                            expectedGeneration = writeGeneration,
                            statusResource = R.string.classic_link_interrupted,
                            notifyUnavailable = true,
                            expectedSocket = ownedSocket,
                            expectedGpsWrite = accepting
                        )
                    }
                    // Final ownership check before the stream is touched. It also rejects a frame
                    // whose lifetime ran out while it waited in the queue.
                    val stillOwnsTransport = synchronized(stateLock) {
                        if (
                            generation == writeGeneration &&
                            phase == Phase.READY &&
                            socket === ownedSocket &&
                            outputStream === stream &&
                            activeGpsWrite === accepting &&
                            accepting.request.remainingLifetimeNanos(
                                SystemClock.elapsedRealtimeNanos()
                            ) > 0L
                        ) {
                            accepting.deadlineJob = deadlineJob
                            true
                        } else {
                            false
                        }
                    }
                    if (stillOwnsTransport) {
                        deadlineJob.start()
                        try {
                            // The GPS payload is decoded as UTF-8 JSON and framed by controlFrame,
                            // so it gets the same newline framing and session encryption as
                            // control messages.
                            val message = JSONObject(String(frame, Charsets.UTF_8))
                            stream.write(controlFrame(message))
                            stream.flush()
                            // Measured after flush. Bytes that reach the stream after the lifetime
                            // ends still count as a late write.
                            val finishedBeforeDeadline =
                                accepting.request.remainingLifetimeNanos(
                                    SystemClock.elapsedRealtimeNanos()
                                ) > 0L
                            accepted = finishedBeforeDeadline
                            if (!finishedBeforeDeadline) {
                                // A late write fails the link, but only if this socket and this
                                // frame are still current; otherwise failConnection returns
                                // immediately.
                                failConnection(
                                    expectedGeneration = writeGeneration,
                                    statusResource = R.string.classic_link_interrupted,
                                    notifyUnavailable = true,
                                    expectedSocket = ownedSocket,
                                    expectedGpsWrite = accepting
                                )
                            }
                        } finally {
                            // 写入结束后撤销到期任务。
                            deadlineJob.cancel()
                            // The reference is cleared only if the timer has not already cleared
                            // or replaced it.
                            synchronized(stateLock) {
                                if (accepting.deadlineJob === deadlineJob) {
                                    accepting.deadlineJob = null
                                }
                            }
                        }
                    } else {
                        // The lazy timer was never started; cancelling it releases the coroutine.
                        deadlineJob.cancel()
                    }
                }
            },
            onComplete = { writeSucceeded ->
                synchronized(stateLock) {
                    // The active slot is cleared only for the frame this task handled, since
                    // takeGpsWritesLocked may already have emptied it.
                    if (activeGpsWrite?.request === completedRequest) {
                        activeGpsWrite = null
                    }
                    isGpsWriteScheduled = false
                }
                completedRequest?.complete(writeSucceeded && accepted)
                scheduleGpsWrite()
            }
        )
        // If the queue refuses the task, the scheduling flag is reset and the pending frame is
        // failed, so no frame waits for a task that will never run.
        if (!writeQueue.trySend(task).isSuccess) {
            val request = synchronized(stateLock) {
                isGpsWriteScheduled = false
                pendingGpsWrite.also { pendingGpsWrite = null }
            }
            request?.request?.complete(false)
        }
    }

    // 不递增 `generation` 也不改变 `phase`，只解除手机链路上绑定的 Classic 发送器。
    fun suspendBusiness() {
        AirPushPhoneLinkHolder.attachClassic(null)
    }

    /**
     * Attaches a sender for the current session, or null when not READY, which detaches it.
     */
    fun confirmCurrentDevice() {
        AirPushPhoneLinkHolder.attachClassic(captureSender())
    }

    /**
     * Returns false without queueing when no READY session exists. Otherwise onComplete receives
     * the writer's result.
     */
    fun sendFile(fileName: String, fileBytes: ByteArray, onComplete: (Boolean) -> Unit): Boolean {
        val expectedGeneration = synchronized(stateLock) {
            generation.takeIf { phase == Phase.READY && outputStream != null }
        } ?: return false
        // The header and the raw body are written in one task, so no other frame can land between
        // them. The header's size is the byte count and sha256 is the hex digest of those same
        // bytes.
        return enqueueWrite(expectedGeneration, onComplete) { stream ->
            val header = JSONObject()
                .put("t", "file")
                .put("name", fileName)
                .put("size", fileBytes.size)
                .put("sha256", ControlAuthCrypto.hex(ControlAuthCrypto.hash(fileBytes)))
            // The header is not plaintext-exempt. With no control session installed, controlFrame
            // throws here, and processWrite fails the connection.
            stream.write(controlFrame(header))
            stream.write(fileBytes)
            stream.flush()
        }
    }

    // `sendHandshake` 只放行 dev_info 与 auth_* 消息，经同一条 socket 的写队列发送。
    fun sendHandshake(message: JSONObject): Boolean {
        // A message without a t field fails both tests and is refused.
        if (message.optString("t") != "dev_info" && !message.optString("t").startsWith("auth_")) {
            return false
        }
        // Returns false when no READY session exists or the queue refuses the message.
        return captureSender()?.invoke(message) ?: false
    }

    // 仅在已连接时安装控制会话；之后的控制消息都经它加密。
    internal fun setControlSession(session: SecureControlSession) {
        // Throws IllegalStateException when called without a live connection.
        check(isConnected)
        controlSession = session
    }

    private fun controlFrame(message: JSONObject): ByteArray {
        val plaintextSize = message.toString().toByteArray(Charsets.UTF_8).size
        // The limit applies to the plaintext UTF-8 byte size. The exception is thrown on the
        // writer coroutine, so processWrite turns it into a link failure.
        require(plaintextSize <= 65536) {
            "classic_message_size"
        }
        // Once a control session exists, dev_info is encrypted too; auth_* messages always stay
        // plaintext.
        val transportMessage =
            if (
                message.optString("t").startsWith("auth_") ||
                    (message.optString("t") == "dev_info" && controlSession == null)
            ) {
                message
            } else {
                requireNotNull(controlSession).encode(message)
            }
        // 每条消息为一行 JSON；auth_* 与尚无会话时的 dev_info 以明文发送，其余经控制会话加密。
        return (transportMessage.toString() + "\n").toByteArray(Charsets.UTF_8)
    }

    // 只接受当前 generation 的写入，由唯一写线程消费。失败时不重连也不改道。
    private fun enqueueWrite(
        expectedGeneration: Int,
        onComplete: (Boolean) -> Unit,
        write: (OutputStream) -> Unit
    ): Boolean {
        // A fast pre-check only. processWrite checks again, because state can change before the
        // task runs.
        val isLive = synchronized(stateLock) {
            phase == Phase.READY && outputStream != null && generation == expectedGeneration
        }
        if (!isLive) return false
        return writeQueue.trySend(
            WriteRequest(
                generation = expectedGeneration,
                write = write,
                onComplete = onComplete
            )
        ).isSuccess
    }

    private fun processWrite(request: WriteRequest) {
        // Snapshots the stream under the lock, then writes outside it so a slow write does not
        // block other threads that need stateLock.
        val stream = synchronized(stateLock) {
            outputStream.takeIf {
                phase == Phase.READY && generation == request.generation
            }
        }
        if (stream == null) {
            request.onComplete(false)
            return
        }
        try {
            request.write(stream)
            // A write counts as successful only if the session, phase and stream identity survived
            // it.
            val after = synchronized(stateLock) {
                phase == Phase.READY && generation == request.generation && outputStream === stream
            }
            request.onComplete(after)
        } catch (error: Exception) {
            Log.w(TAG, "event=classic_write_failed error=${error.javaClass.simpleName}")
            // onComplete runs before failConnection, so the caller learns of its own failure
            // first. The failure is ignored if the generation has already moved on.
            request.onComplete(false)
            failConnection(
                expectedGeneration = request.generation,
                statusResource = R.string.classic_link_interrupted,
                notifyUnavailable = true,
                expectedSocket = null,
                expectedGpsWrite = null
            )
        }
    }

    /**
     * Caller must hold stateLock. Deadline jobs are cancelled so an old timer cannot fail a later
     * session, and the requests are returned for completion outside the lock.
     */
    private fun takeGpsWritesLocked(): List<GpsWriteRequest> {
        val requests = listOfNotNull(
            pendingGpsWrite?.request,
            activeGpsWrite?.request
        )
        pendingGpsWrite?.deadlineJob?.cancel()
        activeGpsWrite?.deadlineJob?.cancel()
        pendingGpsWrite = null
        activeGpsWrite = null
        return requests
    }

    private fun selectDevice(adapter: BluetoothAdapter, target: DeviceTarget): BluetoothDevice? {
        // 只按目标地址匹配已配对的 Classic/双模设备，显示名不参与判定。
        if (!BluetoothAdapter.checkBluetoothAddress(target.address)) return null
        // Matches the address case-insensitively and requires a bonded Classic or dual-mode
        // device; LE-only bonds are skipped.
        return adapter.bondedDevices.firstOrNull { device ->
            device.address.equals(target.address, ignoreCase = true) &&
                device.bondState == BluetoothDevice.BOND_BONDED &&
                (
                    device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                        device.type == BluetoothDevice.DEVICE_TYPE_DUAL
                    )
        }
    }

    /**
     * Returns a connected socket that is still registered in connectingSocket, or null. Example
     * with a 10 s caller deadline: attempt 1 is capped at 6 s; after a 700 ms pause, attempt 2 is
     * capped at the 10 s deadline; if that fails, the remaining time is 0, so no third attempt
     * runs.
     */
    private suspend fun connectWithRetry(
        adapter: BluetoothAdapter,
        device: BluetoothDevice,
        expectedGeneration: Int,
        deadlineElapsedMillis: Long
    ): BluetoothSocket? {
        // Stops early if close or a newer connect ran since this one started.
        if (!isCurrentGeneration(expectedGeneration)) return null
        // 发现会争用同一 Bluetooth Classic 无线电，连接前先取消。
        cancelDiscoveryIfPermitted(adapter)
        repeat(CONNECT_ATTEMPTS) { index ->
            if (!isCurrentGeneration(expectedGeneration)) return null
            val now = SystemClock.elapsedRealtime()
            // Each attempt gets the sooner of the caller deadline and six seconds from now.
            val attemptDeadline = min(
                deadlineElapsedMillis,
                now + CONNECT_ATTEMPT_TIMEOUT_MILLIS
            )
            if (attemptDeadline <= now) return null
            val candidate = try {
                // A throw while creating the socket costs an attempt but does not end the retry
                // loop.
                device.createRfcommSocketToServiceRecord(SERVICE_UUID)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                Log.w(TAG, "event=classic_socket_failed attempt=${index + 1} error=${error.javaClass.simpleName}")
                null
            }
            if (
                candidate != null &&
                connectSocketBeforeDeadline(
                    candidate,
                    expectedGeneration,
                    index + 1,
                    attemptDeadline
                )
            ) {
                return candidate
            }
            // No pause after the last attempt or once this connect has been superseded.
            if (index == CONNECT_ATTEMPTS - 1 || !isCurrentGeneration(expectedGeneration)) return null
            val delayMillis = min(
                CONNECT_RETRY_DELAY_MILLIS,
                deadlineElapsedMillis - SystemClock.elapsedRealtime()
            )
            // A non-positive remaining time means the caller deadline has passed, so retrying
            // stops.
            if (delayMillis <= 0L) return null
            delay(delayMillis)
        }
        return null
    }

    private fun cancelDiscoveryIfPermitted(adapter: BluetoothAdapter) {
        // Before API level S no runtime permission is needed. From S on, BLUETOOTH_SCAN must be
        // granted; otherwise the cancel is skipped.
        val hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return
        try {
            adapter.cancelDiscovery()
        } catch (error: RuntimeException) {
            Log.w(TAG, "event=classic_discovery_cancel_failed error=${error.javaClass.simpleName}")
        }
    }

    /**
     * The generation parameter shadows the field, and this.generation is the live counter. Returns
     * true only if connect() finished before the deadline while this attempt was still current.
     */
    private suspend fun connectSocketBeforeDeadline(
        candidate: BluetoothSocket,
        generation: Int,
        attempt: Int,
        deadlineElapsedMillis: Long
    ): Boolean {
        // Registering the candidate lets close, connect and failConnection close it while
        // connect() is blocked.
        val tracked = synchronized(stateLock) {
            if (
                this.generation != generation ||
                phase != Phase.CONNECTING ||
                SystemClock.elapsedRealtime() >= deadlineElapsedMillis
            ) {
                false
            } else {
                connectingSocket = candidate
                true
            }
        }
        if (!tracked) {
            // Passing the candidate as pendingSocket with a null active socket closes it once.
            closeSockets(null, candidate)
            return false
        }

        // Guarded by stateLock. Once connect() returns or fails, it stops the timer from closing a
        // socket that is now owned elsewhere.
        var deadlinePending = true
        // Starts immediately; if the deadline has already passed, the delay is 0 and the close
        // happens straight away.
        val deadlineJob = clientScope.launch {
            val remainingMillis =
                (deadlineElapsedMillis - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            delay(remainingMillis)
            // 阻塞的 connect() 不响应协程取消；到期时关闭候选套接字使其返回。
            val shouldClose = synchronized(stateLock) {
                if (deadlinePending && connectingSocket === candidate) {
                    connectingSocket = null
                    true
                } else {
                    false
                }
            }
            if (shouldClose) closeSockets(null, candidate)
        }
        var connected = false
        try {
            // BluetoothSocket.connect() 没有超时参数。让这次阻塞调用可中断，
            // 使作用域取消和到期关闭都能释放连接任务。
            runInterruptible { candidate.connect() }
            // A socket that connected but lost its registration, or finished after the deadline,
            // is treated as a failure and closed in finally.
            connected = synchronized(stateLock) {
                deadlinePending = false
                generation == this.generation &&
                    phase == Phase.CONNECTING &&
                    connectingSocket === candidate &&
                    SystemClock.elapsedRealtime() < deadlineElapsedMillis
            }
            return connected
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // Failures caused by the deadline close or by being superseded are expected, so they
            // are not logged.
            if (
                SystemClock.elapsedRealtime() < deadlineElapsedMillis &&
                isCurrentGeneration(generation)
            ) {
                Log.w(
                    TAG,
                    "event=classic_connect_attempt_failed attempt=$attempt error=${error.javaClass.simpleName}"
                )
            }
            return false
        } finally {
            // A connected socket stays in connectingSocket for connect to promote. Any other
            // outcome unregisters and closes it, unless someone else already took it.
            val shouldClose = synchronized(stateLock) {
                deadlinePending = false
                if (!connected && generation == this.generation && connectingSocket === candidate) {
                    connectingSocket = null
                    true
                } else {
                    false
                }
            }
            deadlineJob.cancel()
            if (shouldClose) {
                closeSockets(null, candidate)
            }
        }
    }

    /**
     * Runs until EOF, a read or parse error, or the session changing. Each line is delivered to
     * the callback on this coroutine.
     */
    private fun readMessages(connectedSocket: BluetoothSocket, connectionGeneration: Int) {
        try {
            val reader = connectedSocket.inputStream
            while (isSocketCurrent(connectedSocket, connectionGeneration)) {
                // null means a clean EOF at a line boundary, which ends the loop and then fails
                // the link in finally.
                val line = readBoundedLine(reader) ?: break
                // The callback is re-fetched under the lock for each line, so a line read after
                // close or reconnect is dropped instead of being delivered.
                val callback = synchronized(stateLock) {
                    if (
                        generation == connectionGeneration &&
                        socket === connectedSocket &&
                        phase == Phase.READY
                    ) {
                        messageCallback
                    } else {
                        null
                    }
                } ?: break
                val message = try {
                    JSONObject(line)
                } catch (error: Exception) {
                    // One malformed line ends the whole session rather than being skipped.
                    throw ClassicProtocolException("invalid_json")
                }
                // Called outside stateLock on the read coroutine. A slow callback delays reading
                // the next line.
                callback(message)
            }
        } catch (error: Exception) {
            // Errors on a socket already superseded come from its deliberate close and are not
            // logged.
            if (isSocketCurrent(connectedSocket, connectionGeneration)) {
                Log.w(TAG, "event=classic_read_failed error=${error.javaClass.simpleName}")
            }
        } finally {
            // The link is failed only if this socket is still current, so close or reconnect does
            // not cause a second failure.
            if (isSocketCurrent(connectedSocket, connectionGeneration)) {
                failConnection(
                    expectedGeneration = connectionGeneration,
                    statusResource = R.string.classic_link_interrupted,
                    notifyUnavailable = true,
                    expectedSocket = null,
                    expectedGpsWrite = null
                )
            }
        }
    }

    /**
     * Reads one byte per call. CR bytes are dropped and LF ends the line, so "{}\r\n" yields "{}".
     * EOF inside a line throws instead of returning a partial frame.
     */
    private fun readBoundedLine(reader: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val value = reader.read()
            if (value < 0) {
                if (line.size() != 0) throw ClassicProtocolException("incomplete_frame")
                return null
            }
            when (value) {
                '\n'.code -> return line.toString(Charsets.UTF_8.name())
                '\r'.code -> Unit
                else -> {
                    // The limit counts kept bytes only, excluding CR and LF. The next byte after
                    // MAX_JSON_LINE_BYTES throws.
                    if (line.size() >= MAX_JSON_LINE_BYTES) {
                        throw ClassicProtocolException("frame_too_large")
                    }
                    line.write(value)
                }
            }
        }
    }

    /**
     * Tears down the session only if it is still the expected generation, is CONNECTING or READY,
     * and, when given, still holds the expected socket and active GPS frame. Any mismatch makes it
     * a no-op.
     */
    internal fun failConnection(
        expectedGeneration: Int,
        statusResource: Int,
        notifyUnavailable: Boolean,
        expectedSocket: BluetoothSocket?,
        expectedGpsWrite: PendingGpsWrite?
    ) {
        val (failedGpsWrites, sockets) = synchronized(stateLock) {
            if (
                generation != expectedGeneration ||
                phase == Phase.IDLE ||
                phase == Phase.FAILED ||
                (expectedSocket != null && socket !== expectedSocket) ||
                (expectedGpsWrite != null && activeGpsWrite !== expectedGpsWrite)
            ) {
                return
            }
            // Pending and active GPS frames are failed together with the link.
            val requests = takeGpsWritesLocked()
            val sockets = Pair(socket, connectingSocket)
            socket = null
            connectingSocket = null
            outputStream = null
            connectedDevice = null
            confirmedDeviceName = null
            phase = Phase.FAILED
            AirPushPhoneLinkHolder.attachClassic(null)
            Pair(requests, sockets)
        }
        if (expectedGpsWrite != null) {
            Log.w(TAG, "event=classic_gps_frame_expired")
        }
        // Callbacks and socket closes happen after the lock is released.
        failedGpsWrites.forEach { it.complete(false) }
        closeSockets(sockets.first, sockets.second)
        emitState(expectedGeneration, statusResource)
        // Re-checked after emitState, because the state callback may already have started a new
        // connect. In that case onUnavailable is not called.
        val callback = synchronized(stateLock) {
            if (generation == expectedGeneration && phase == Phase.FAILED) {
                unavailableCallback
            } else {
                null
            }
        }
        if (notifyUnavailable) callback?.invoke()
    }

    /**
     * True only while this connect attempt is still the current one and still CONNECTING.
     */
    private fun isCurrentGeneration(expectedGeneration: Int): Boolean = synchronized(stateLock) {
        generation == expectedGeneration && phase == Phase.CONNECTING
    }

    /**
     * True only while this socket is still the installed, READY socket of the given generation.
     */
    private fun isSocketCurrent(expectedSocket: BluetoothSocket, expectedGeneration: Int): Boolean = synchronized(stateLock) {
        generation == expectedGeneration &&
            socket === expectedSocket &&
            phase == Phase.READY
    }

    /**
     * Close failures are logged, never thrown. The identity check avoids closing the same socket
     * twice when both arguments refer to it.
     */
    internal fun closeSockets(activeSocket: BluetoothSocket?, pendingSocket: BluetoothSocket?) {
        runCatching { activeSocket?.close() }
            .onFailure { Log.w(TAG, "event=classic_close_failed error=${it.javaClass.simpleName}") }
        if (pendingSocket !== activeSocket) {
            runCatching { pendingSocket?.close() }
                .onFailure { Log.w(TAG, "event=classic_close_failed error=${it.javaClass.simpleName}") }
        }
    }

    /**
     * Status strings go only to the state callback of the matching generation, which keeps stale
     * sessions quiet.
     */
    private fun emitState(expectedGeneration: Int, resource: Int, vararg formatArguments: Any) {
        val callback = synchronized(stateLock) {
            stateCallback.takeIf { generation == expectedGeneration }
        } ?: return
        callback(appContext.getString(resource, *formatArguments))
    }

    companion object {
        private const val TAG = "AirPushClassicCar"
        // 每次连接尝试最长 6 秒，最多 3 次，两次之间等待 700 毫秒，且都不超过调用方给定的截止时间。
        private const val CONNECT_ATTEMPTS = 3
        private const val CONNECT_ATTEMPT_TIMEOUT_MILLIS = 6_000L
        private const val CONNECT_RETRY_DELAY_MILLIS = 700L
        /**
         * The service record UUID passed to createRfcommSocketToServiceRecord; the car must
         * advertise the same UUID for the lookup to succeed.
         */
        private val SERVICE_UUID: UUID =
            UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")
        /**
         * Cap on one inbound line in bytes, enforced by readBoundedLine; it is separate from the
         * 65536-byte plaintext cap on outbound messages.
         */
        private const val MAX_JSON_LINE_BYTES = 6 * 1024 * 1024
    }
}
