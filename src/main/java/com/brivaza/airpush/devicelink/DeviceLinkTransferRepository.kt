/*
 * Runs the phone side of file, text, web link and clipboard exchange with a linked device.
 * Messages travel over a control link, and file bytes go over a high-speed Wi-Fi link or, for
 * small payloads, classic Bluetooth. All mutable transfer state lives behind stateLock and is
 * published through a StateFlow. A single active transfer is tracked by id, direction and a
 * generation counter that moves on every start and finish, so a stale coroutine or callback finds
 * out that it has lost ownership. Incoming offers arrive through the control-link listener and
 * wait until acceptIncoming or rejectIncoming is called; an accepted offer then runs a receive
 * server whose events drive progress until the peer sends recv_done. Completing, failing and
 * cancelling all end in finishOwnedTransfer, while prepareForConnectionChange clears the same
 * state in one step before the connection is replaced.
 */
package com.brivaza.airpush.devicelink

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferFile
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.ReceivedFilesRepository
import com.brivaza.airpush.domain.TransferRepository
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is kept, and the init block attaches linkListener to
 * AirPushDeviceLink as soon as the repository is constructed.
 */
internal class DeviceLinkTransferRepository(
    context: Context,
    private val sessionCoordinator: SessionCoordinator,
    private val highSpeedLink: DeviceHighSpeedLink,
    internal val receivedFilesRepository: ReceivedFilesRepository,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {
    private val applicationContext = context.applicationContext
    private val contentResolver = applicationContext.contentResolver
    /**
     * Guards every var below and the writes to mutableTransferState that depend on them; it is
     * internal so the clipboard operation classes can take the same lock around
     * pendingClipboardTraceId.
     */
    internal val stateLock = Any()
    /**
     * Runs received-record saves apart from the calling coroutine; the SupervisorJob keeps one
     * failed save from cancelling the others, and the handler logs only the exception's class
     * name.
     */
    private val receivedRecordScope = CoroutineScope(
        SupervisorJob() + ioDispatcher + CoroutineExceptionHandler { _, error ->
            Log.w(TAG, "event=received_records_save_failed reason=${error.javaClass.simpleName}")
        },
    )
    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)
    /**
     * tryEmit on this flow never suspends: with no subscriber the event is not kept, and once
     * eight events are buffered for slow subscribers, further tryEmit calls return false and those
     * events are lost.
     */
    private val mutableClipboardEvents = MutableSharedFlow<ClipboardEvent>(extraBufferCapacity = 8)

    // Reacts to control-link state changes and dispatches incoming control messages by type.
    private val linkListener = object : AirPushDeviceLink.Listener {
        // Only a change to the connected state clears isConnectionChangePending, which
        // prepareForConnectionChange sets; until then new offers, accepts and outgoing files are
        // refused.
        override fun onStateChanged(status: String) {
            if (AirPushDeviceLink.isConnected()) {
                synchronized(stateLock) {
                    isConnectionChangePending = false
                }
            }
        }

        // An offer is stamped right away with the receipt time, the connection owner generation
        // and the current sender, so its accept deadline counts from arrival and replies go back
        // over the connection it came on; unknown message types are ignored.
        override fun onMessage(message: JSONObject) {
            when (message.optString("t")) {
                "recv_done" -> handleIncomingDone(message)
                "clip_value" -> handleClipboardValue(message)
                "recv_offer" -> handleIncomingOffer(
                    message,
                    SystemClock.elapsedRealtime(),
                    AirPushConnectionService.currentConnectGeneration(),
                    AirPushDeviceLink.captureSender(),
                )
            }
        }

        override fun onUnavailable() {}
    }

    /**
     * Identity of the single active transfer; activeTransferId is null while idle.
     */
    private var activeTransferId: String? = null
    private var activeDirection: TransferDirection? = null
    private var activeChannel = TransferChannel.UNKNOWN
    /**
     * Incremented on every start, every finish and every connection change; an operation stores
     * the value it set at start and loses ownership as soon as the counter moves. Example: a send
     * moves it from 4 to 5 and its finish moves it to 6, so a late callback holding 5 no longer
     * matches.
     */
    private var activeTransferGeneration = 0L
    /**
     * Reply channel of the incoming transfer, taken from its offer; cancel uses it to send
     * recv_cancel.
     */
    private var activeIncomingSender: ((JSONObject) -> Boolean)? = null
    private var activeIncomingOwnerGeneration: Long? = null
    /**
     * Set only after acceptIncoming has started the server while it still owns the transfer;
     * finishOwnedTransfer and prepareForConnectionChange detach it and stop it.
     */
    private var receiveServer: FileRecvServer? = null
    /**
     * receivedFiles feeds the Completed state, landedReceivedFiles holds the records to persist,
     * and landedBytes is the size sum of files that landed successfully, used as the base for
     * progress.
     */
    private var receivedFiles: List<TransferFile> = emptyList()
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()
    private var landedBytes = 0L
    private var landedFileCount = 0
    /**
     * At most one offer waits for a decision, and while it waits, new offers and outgoing files
     * are refused as busy.
     */
    private var pendingIncomingOffer: PendingIncomingOffer? = null
    /**
     * Trace id of the single outstanding clipboard request; RequestClipboardOperation sets it and
     * the first clip_value reply consumes it.
     */
    internal var pendingClipboardTraceId: String? = null
    /**
     * Each send or accept installs a fresh instance rather than resetting this one, so a flag
     * raised for one operation stays with it; after a cancel it stays set until the next operation
     * replaces it.
     */
    private var operationCancellation = AtomicBoolean(false)
    /**
     * Set while the connection is being replaced and cleared by linkListener once the link reports
     * connected.
     */
    private var isConnectionChangePending = false

    override val transferState: StateFlow<TransferState> = mutableTransferState.asStateFlow()
    override val clipboardEvents: SharedFlow<ClipboardEvent> = mutableClipboardEvents.asSharedFlow()

    /**
     * Attaches the listener during construction, so control messages can arrive before any other
     * method is called.
     */
    init {
        AirPushDeviceLink.initialize(applicationContext)
        AirPushDeviceLink.attach(linkListener)
    }

    override fun captureShareTarget(
        expectedTarget: DeviceTarget,
        shouldRequireControl: Boolean,
    ): ShareTarget? =
        highSpeedLink.captureShareTarget(expectedTarget, shouldRequireControl)

    override fun isShareTargetCurrent(
        target: ShareTarget,
        shouldRequireControl: Boolean,
    ): Boolean =
        highSpeedLink.isShareTargetCurrent(target, shouldRequireControl)

    /**
     * A null target means the caller pinned no share target, so nothing is checked.
     */
    private fun isShareAllowed(target: ShareTarget?, shouldRequireControl: Boolean): Boolean =
        target == null || isShareTargetCurrent(target, shouldRequireControl)

    /**
     * Checks only that the connection owner generation recorded in the target is still current; a
     * null target passes.
     */
    private fun isShareOwnerCurrent(target: ShareTarget?): Boolean =
        target == null ||
            AirPushConnectionService.isOwnerGenerationCurrent(target.connectionOwnerGeneration)

    override suspend fun send(source: TransferSource, shareTarget: ShareTarget?): Result<Unit> {
        return when (source) {
            is TransferSource.ContentUri -> sendContentUri(source, shareTarget)
            is TransferSource.Text -> sendText(source.value, shareTarget)
        }
    }

    /**
     * Clipboard operations run on the IO dispatcher and reach stateLock, sendControl and failure
     * through this repository reference.
     */
    override suspend fun sendClipboard(text: String, traceId: String): Result<Unit> =
        withContext(ioDispatcher) { SendClipboardOperation(traceId, this@DeviceLinkTransferRepository, text)() }

    override suspend fun requestClipboard(traceId: String): Result<Unit> =
        withContext(ioDispatcher) { RequestClipboardOperation(traceId, this@DeviceLinkTransferRepository)() }

    // Claims the pending incoming offer, joins the high-speed link, starts a receive server and
    // tells the sender where to connect.
    override suspend fun acceptIncoming(transferId: String): Result<Unit> = withContext(ioDispatcher) {
        // The first synchronized block decides under the lock whether the offer may start; these
        // vars carry the refusal details out, because the block itself returns only the offer and
        // generation, or null.
        var rejectedOffer: PendingIncomingOffer? = null
        var rejectionCode = "transfer_busy"
        var operationGeneration = 0L
        val preparation = synchronized(stateLock) {
            // Accepting a transfer that is already receiving is a no-op success.
            if (activeTransferId == transferId && activeDirection == TransferDirection.RECEIVE) {
                return@withContext Result.success(Unit)
            }
            val offer = pendingIncomingOffer?.takeIf { it.transferId == transferId }
                ?: return@withContext failure("incoming_offer_not_found")
            rejectedOffer = offer
            // Refusals, in order: the offer's connection owner is stale or a connection change is
            // pending (cancelled), too little time remains before the deadline (join_timeout, also
            // published as Failed), or the session coordinator refuses the start (transfer_busy,
            // the default code); each clears the pending offer.
            if (
                !AirPushConnectionService.isOwnerGenerationCurrent(offer.ownerGeneration) ||
                isConnectionChangePending
            ) {
                pendingIncomingOffer = null
                rejectionCode = "cancelled"
                null
            } else if (SystemClock.elapsedRealtime() >= offer.deadlineMillis - RECEIVE_READY_RESERVE_MILLIS) {
                pendingIncomingOffer = null
                rejectionCode = "join_timeout"
                mutableTransferState.value =
                    TransferState.Failed(transferId, TransferDirection.RECEIVE, rejectionCode)
                null
            } else if (!sessionCoordinator.tryStartTransfer(transferId)) {
                pendingIncomingOffer = null
                if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                    mutableTransferState.value = TransferState.Idle
                }
                null
            } else {
                // From here the transfer is active: the generation moves on, the offer's sender
                // becomes the reply channel, all receive counters reset and a fresh cancellation
                // flag is installed.
                pendingIncomingOffer = null
                activeTransferId = transferId
                activeTransferGeneration += 1
                operationGeneration = activeTransferGeneration
                activeDirection = TransferDirection.RECEIVE
                activeIncomingOwnerGeneration = offer.ownerGeneration
                activeIncomingSender = offer.sendToOrigin
                activeChannel = TransferChannel.UNKNOWN
                landedFileCount = 0
                landedBytes = 0L
                receivedFiles = emptyList()
                landedReceivedFiles = emptyList()
                operationCancellation = AtomicBoolean(false)
                mutableTransferState.value = TransferState.Preparing(
                    transferId = transferId,
                    direction = TransferDirection.RECEIVE,
                    displayName = offer.files.firstOrNull()?.name.orEmpty(),
                    totalBytes = offer.files.fold(0L) { sum, file -> sum + file.sizeBytes },
                )
                offer to operationGeneration
            }
        }
        if (preparation == null) {
            // The reject is sent only after the lock has been released, because sending calls into
            // the control link.
            rejectedOffer?.let { sendIncomingControl(it, recvReject(transferId, rejectionCode)) }
            return@withContext failure(rejectionCode)
        }
        val (offer, _) = preparation
        // Captured so that the isCanceled callback given to joinIncoming can check this
        // coroutine's cancellation.
        val operationContext = currentCoroutineContext()
        Log.i(TAG, "event=transfer_start trace_id=$transferId direction=receive")

        var startedServer: FileRecvServer? = null
        try {
            // The join deadline keeps the same 1 000 ms reserve, leaving time to start the server
            // and send recv_ready before the offer expires; the join stops early once the
            // coroutine is cancelled or ownership is lost.
            val address = highSpeedLink.joinIncoming(
                message = offer.message,
                senderAddress = offer.sourceAddress,
                deadlineMillis = offer.deadlineMillis - RECEIVE_READY_RESERVE_MILLIS,
                isCanceled = {
                    !operationContext.isActive || !ownsIncomingTransfer(transferId, operationGeneration)
                },
            )
            operationContext.ensureActive()
            // Losing ownership here means a cancel, a connection change or a newer operation has
            // already settled the transfer, so this call returns success and leaves the state to
            // that path.
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)
            if (address.isFailure || SystemClock.elapsedRealtime() >= offer.deadlineMillis) {
                // Only a busy high-speed connection maps to transfer_busy; any other join failure,
                // or a join that finished after the deadline, is reported as join_timeout.
                val code = if (address.exceptionOrNull()?.message == "high_speed_connection_busy") {
                    "transfer_busy"
                } else {
                    "join_timeout"
                }
                sendIncomingControl(offer, recvReject(transferId, code))
                return@withContext failActiveTransfer(transferId, code, operationGeneration)
            }

            // Server events pass through handleReceiveEvent with this operation's generation, so
            // events from a superseded server are dropped there.
            val fileServer = FileRecvServer(
                context = applicationContext,
                expectedTransferId = transferId,
                expectedFiles = offer.expectedFiles,
                expectedSourceAddress = offer.sourceAddress,
                onEvent = { event -> handleReceiveEvent(transferId, operationGeneration, event) },
            )
            startedServer = fileServer
            // A port of zero or less means the server did not start.
            val port = fileServer.start()
            operationContext.ensureActive()
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)
            if (port <= 0) {
                sendIncomingControl(offer, recvReject(transferId, "server_start_failed"))
                return@withContext failActiveTransfer(transferId, "server_start_failed", operationGeneration)
            }
            // The server and channel are installed only while this call still owns the transfer;
            // otherwise the finally block stops the server.
            val ownsServer = synchronized(stateLock) {
                if (!ownsIncomingTransfer(transferId, operationGeneration)) return@synchronized false
                receiveServer = fileServer
                activeChannel = highSpeedLink.currentChannel()
                true
            }
            if (!ownsServer) return@withContext Result.success(Unit)
            // The deadline is checked again because starting the server took time; instead of a
            // late recv_ready, the peer gets a join_timeout reject.
            if (SystemClock.elapsedRealtime() >= offer.deadlineMillis) {
                sendIncomingControl(offer, recvReject(transferId, "join_timeout"))
                return@withContext failActiveTransfer(transferId, "join_timeout", operationGeneration)
            }
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)

            // recv_ready gives the sender the joined address, the server port and
            // fileServer.tlsFingerprint(); recv_tls_v 1 is the same version that incoming offers
            // must declare.
            val ready = JSONObject()
                .put("v", PROTOCOL_VERSION)
                .put("t", APKLINK_RECV_READY)
                .put("tid", transferId)
                .put("ip", address.getOrThrow())
                .put("port", port)
                .put("recv_tls_v", 1)
                .put(
                    "recv_tls_fp",
                    fileServer.tlsFingerprint(),
                )
            val delivered = sendIncomingControl(offer, ready)
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)
            // Running is published only after recv_ready was delivered; if it was not delivered,
            // the transfer fails with control_link_unavailable.
            if (delivered) {
                synchronized(stateLock) {
                    if (ownsIncomingTransfer(transferId, operationGeneration)) {
                        mutableTransferState.value = TransferState.Running(
                            transferId = transferId,
                            direction = TransferDirection.RECEIVE,
                            channel = activeChannel,
                            displayName = offer.files.firstOrNull()?.name.orEmpty(),
                            completedBytes = 0L,
                            totalBytes = offer.files.fold(0L) { sum, file -> sum + file.sizeBytes },
                        )
                    }
                }
                Result.success(Unit)
            } else {
                failActiveTransfer(transferId, "control_link_unavailable", operationGeneration)
            }
        } catch (error: CancellationException) {
            if (ownsIncomingTransfer(transferId, operationGeneration)) {
                sendIncomingControl(
                    offer,
                    JSONObject()
                        .put("v", PROTOCOL_VERSION)
                        .put("t", APKLINK_RECV_CANCEL)
                        .put("tid", transferId),
                )
                cancelActiveTransfer(transferId, TransferDirection.RECEIVE, operationGeneration)
            }
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "event=incoming_prepare_failed trace_id=$transferId reason=${error.javaClass.simpleName}")
            if (ownsIncomingTransfer(transferId, operationGeneration)) {
                sendIncomingControl(offer, recvReject(transferId, "server_start_failed"))
                failActiveTransfer(transferId, "server_start_failed", operationGeneration)
            } else {
                Result.success(Unit)
            }
        } finally {
            // A started server that was never installed as the active receive server is stopped here.
            val unreferenced = synchronized(stateLock) { startedServer != null && receiveServer !== startedServer }
            if (unreferenced) startedServer?.stop()
        }
    }

    /**
     * True only while this exact receive operation is active: same id and generation, direction
     * RECEIVE, cancellation flag clear, and the offer's connection owner generation still current.
     */
    private fun ownsIncomingTransfer(
        transferId: String,
        operationGeneration: Long,
    ): Boolean = synchronized(stateLock) {
        activeTransferId == transferId &&
            activeTransferGeneration == operationGeneration &&
            activeDirection == TransferDirection.RECEIVE &&
            !operationCancellation.get() &&
            activeIncomingOwnerGeneration?.let { generation ->
                AirPushConnectionService.isOwnerGenerationCurrent(generation)
            } == true
    }

    /**
     * The pending offer is removed under the lock before recv_reject is sent over its origin
     * connection, so the offer can no longer be accepted even when the send fails and this returns
     * control_link_unavailable.
     */
    override suspend fun rejectIncoming(
        transferId: String,
        reasonCode: String,
    ): Result<Unit> {
        val pending = synchronized(stateLock) {
            val offer = pendingIncomingOffer
            if (offer == null || offer.transferId != transferId) {
                return failure("incoming_offer_not_found")
            }
            pendingIncomingOffer = null
            if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                mutableTransferState.value = TransferState.Idle
            }
            offer
        }
        if (sendIncomingControl(pending, recvReject(transferId = transferId, reasonCode = reasonCode))) {
            return Result.success(Unit)
        }
        return failure("control_link_unavailable")
    }

    /**
     * Raising the flag first makes every ownership check fail, so in-flight work stops before
     * cancelActiveTransfer runs; finishOwnedTransfer still accepts the Cancelled state while the
     * flag is set.
     */
    override suspend fun cancel(transferId: String): Result<Unit> = withContext(ioDispatcher) {
        val operation = synchronized(stateLock) {
            if (activeTransferId != transferId) {
                return@withContext failure("transfer_not_active")
            }
            operationCancellation.set(true)
            val direction = activeDirection ?: return@withContext failure("transfer_not_active")
            Pair(direction, activeTransferGeneration)
        }
        val (direction, operationGeneration) = operation
        // The sender is only used if the same operation is still active.
        val sender = synchronized(stateLock) {
            if (activeTransferId == transferId && activeTransferGeneration == operationGeneration) {
                activeIncomingSender
            } else {
                null
            }
        }
        // A send is stopped at the transport; a receive is stopped by telling the sender, and the
        // local server is stopped when finishOwnedTransfer detaches it.
        if (direction == TransferDirection.SEND) {
            highSpeedLink.cancelUploads()
        }
        if (direction == TransferDirection.RECEIVE && sender != null) {
            sender(JSONObject()
                .put("v", PROTOCOL_VERSION)
                .put("t", "recv_cancel")
                .put("tid", transferId))
        }
        cancelActiveTransfer(
            transferId = transferId,
            direction = direction,
            operationGeneration = operationGeneration,
        )
    }

    /** Cancels the active operation before tearing down its transport. */
    suspend fun prepareForConnectionChange(
        sendToOldConnection: ((JSONObject) -> Boolean)?,
        deadlineElapsedMillis: Long,
    ) {
        // Everything happens under one lock: the pending and cancellation flags are raised, the
        // old transfer is captured, and all state is cleared with a generation bump, so every
        // in-flight operation loses ownership at its next check.
        withContext(ioDispatcher) {
            val old = synchronized(stateLock) {
                isConnectionChangePending = true
                operationCancellation.set(true)
                val oldTransfer = ConnectionChangeTransfer(
                    transferId = activeTransferId,
                    direction = activeDirection,
                    server = receiveServer,
                    pendingOfferId = pendingIncomingOffer?.transferId,
                )
                receiveServer = null
                pendingIncomingOffer = null
                pendingClipboardTraceId = null
                activeTransferId = null
                activeTransferGeneration += 1L
                activeDirection = null
                activeIncomingOwnerGeneration = null
                activeIncomingSender = null
                activeChannel = TransferChannel.UNKNOWN
                receivedFiles = emptyList()
                landedReceivedFiles = emptyList()
                landedFileCount = 0
                landedBytes = 0L
                // The coordinator slot is released and Cancelled is published only if a transfer
                // was active, with a missing direction reported as SEND; if only an offer was
                // waiting, the state just returns to Idle.
                if (oldTransfer.transferId != null) {
                    sessionCoordinator.finishTransfer(oldTransfer.transferId)
                    mutableTransferState.value = TransferState.Cancelled(
                        transferId = oldTransfer.transferId,
                        direction = oldTransfer.direction ?: TransferDirection.SEND,
                        errorCode = "cancelled",
                    )
                } else if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                    mutableTransferState.value = TransferState.Idle
                }
                oldTransfer
            }
            // Both calls run outside the lock, and the server is stopped even if cancelUploads
            // throws.
            try {
                highSpeedLink.cancelUploads()
            } finally {
                old.server?.stop()
            }
            // Notify the peer over the old connection only while the deadline allows it.
            if (SystemClock.elapsedRealtime() < deadlineElapsedMillis && sendToOldConnection != null) {
                // A receive is ended with recv_cancel and a still-pending offer is rejected as
                // cancelled; an active send gets no message here.
                val message = when {
                    old.direction == TransferDirection.RECEIVE && old.transferId != null ->
                        JSONObject()
                            .put("v", PROTOCOL_VERSION)
                            .put("t", "recv_cancel")
                            .put("tid", old.transferId)

                    old.pendingOfferId != null -> recvReject(old.pendingOfferId, "cancelled")
                    else -> null
                }
                if (message != null && !sendToOldConnection(message)) {
                    Log.w("AirPushTransfer", "event=transfer_switch_notice_failed reason=old_connection_unavailable")
                }
            }
            Log.i("AirPushTransfer", "event=transfer_connection_change_cleanup")
        }
    }

    /**
     * Replays an offer snapshot consumed from AirPushConnectionService with its original receipt
     * time, so the accept window still counts from first arrival; once the owner check passes it
     * returns success even if the offer is then refused or ignored.
     */
    override suspend fun resumePendingIncoming(): Result<Unit> {
        val pending = AirPushConnectionService.consumePendingIncomingOfferSnapshot()
            ?: return Result.success(Unit)
        if (!AirPushConnectionService.isOwnerGenerationCurrent(pending.ownerGeneration)) {
            return failure("cancelled")
        }
        handleIncomingOffer(
            pending.message,
            pending.receivedAtElapsedMillis,
            pending.ownerGeneration,
            pending.sendToOrigin,
        )
        return Result.success(Unit)
    }

    /**
     * Steps: check the target, resolve the file, claim the session slot, make the transfer active,
     * prepare the Wi-Fi route, try Wi-Fi, and for small files fall back to classic Bluetooth.
     */
    private suspend fun sendContentUri(source: TransferSource.ContentUri, shareTarget: ShareTarget?): Result<Unit> =
        withContext(ioDispatcher) {
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // Taken before resolving the file; if any transfer started or finished, or a
            // connection change happened meanwhile, the generation differs and the send is refused
            // as busy.
            val requestedGeneration = synchronized(stateLock) { activeTransferGeneration }
            val resolved = resolveSource(source)
                ?: return@withContext Result.failure(IllegalArgumentException("file_unavailable"))
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // The id is the nanosecond clock in hex with a send- prefix.
            val transferId = "send-${System.nanoTime().toString(16)}"
            synchronized(stateLock) {
                if (isConnectionChangePending || activeTransferGeneration != requestedGeneration) {
                    return@withContext Result.failure(IllegalStateException("transfer_busy"))
                }
                if (pendingIncomingOffer != null) return@withContext Result.failure(IllegalStateException("transfer_busy"))
            }
            // The coordinator is asked outside stateLock, so the pending flag and generation are
            // checked again afterwards, and on a mismatch the slot just taken is released.
            if (!sessionCoordinator.tryStartTransfer(transferId)) {
                return@withContext Result.failure(IllegalStateException("transfer_busy"))
            }
            var operationGeneration = 0L
            val cancellation = AtomicBoolean(false)
            synchronized(stateLock) {
                if (isConnectionChangePending || activeTransferGeneration != requestedGeneration) {
                    sessionCoordinator.finishTransfer(transferId)
                    return@withContext failure("cancelled")
                }
                activeTransferId = transferId
                activeTransferGeneration += 1
                operationGeneration = activeTransferGeneration
                activeDirection = TransferDirection.SEND
                activeChannel = TransferChannel.UNKNOWN
                operationCancellation = cancellation
                mutableTransferState.value = TransferState.Preparing(
                    transferId,
                    TransferDirection.SEND,
                    resolved.file.name,
                    resolved.file.sizeBytes,
                )
            }
            Log.i(TAG, "event=transfer_start trace_id=$transferId direction=send")
            try {
                highSpeedLink.requestInBackground(shareTarget)
                // Small classic payloads avoid Wifi setup only when no Wifi route is already
                // available.
                val canUseClassic =
                    AirPushDeviceLink.isClassicConnected() &&
                        resolved.file.sizeBytes in 0L..CLASSIC_MAX_FILE_BYTES
                val hasWifiRoute = highSpeedLink.isReady()
                // Example: a 500 KB file with the classic link connected and no Wi-Fi route skips
                // ensureReady; a file of unknown size (-1) or over 2 MiB never qualifies for
                // classic.
                val classicOverride = canUseClassic && !hasWifiRoute
                if (!classicOverride) {
                    // With a Wi-Fi route already present, a failed preparation ends the transfer
                    // as tls_required; without one, a failure other than busy falls through to
                    // trySendOverWifi, which reports its own error.
                    val preparation = highSpeedLink.ensureReady(30_000L, shareTarget)
                    // Propagate a busy high-speed connection as transfer_busy instead of masking
                    // it as a generic Wifi/TLS failure during route preparation.
                    if (preparation.exceptionOrNull()?.message == "high_speed_connection_busy") {
                        return@withContext failActiveTransfer(transferId, "transfer_busy", operationGeneration)
                    }
                    if (hasWifiRoute && preparation.isFailure) {
                        return@withContext failActiveTransfer(transferId, "tls_required", operationGeneration)
                    }
                }
                if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                    // ensureReady runs outside stateLock, so the operation may have been
                    // cancelled or replaced in the meantime.
                    return@withContext cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
                }
                if (!isShareAllowed(shareTarget, shouldRequireControl = false)) {
                    return@withContext cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
                }
                // On failure the exception message becomes the error code used below; a success is
                // returned as it is, including the success returned when ownership was lost during
                // the upload.
                val wifiResult = trySendOverWifi(
                    transferId, operationGeneration, cancellation, resolved, shareTarget,
                )
                if (wifiResult.isSuccess) return@withContext wifiResult
                val wifiError = wifiResult.exceptionOrNull()?.message ?: "wifi_upload_failed"
                if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                    return@withContext cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
                }
                if (!isShareAllowed(shareTarget, shouldRequireControl = false)) {
                    return@withContext cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
                }
                // Only small transfers over a connected classic link may retry after a Wifi
                // failure; larger ones fail terminally.
                if (!canUseClassic) {
                    return@withContext failActiveTransfer(transferId, wifiError, operationGeneration)
                }
                Log.i(
                    TAG,
                    "event=transfer_fallback trace_id=$transferId reason=$wifiError channel=bluetooth_classic",
                )
                return@withContext sendOverClassicBluetooth(
                    transferId, operationGeneration, cancellation, resolved, shareTarget,
                )
            } catch (error: CarHotspotClient.TransferTlsException) {
                Log.w(TAG, "event=transfer_failed trace_id=$transferId reason=tls_required")
                failActiveTransfer(transferId, "tls_required", operationGeneration)
            } catch (error: Exception) {
                Log.e(TAG, "event=transfer_failed trace_id=$transferId reason=${error.javaClass.simpleName}")
                failActiveTransfer(transferId, "file_read_failed", operationGeneration)
            }
        }

    /**
     * The sender is captured before the dispatcher switch and only while a pinned target is
     * current with a control link; a null target uses the default control link instead.
     */
    private suspend fun sendText(text: String, shareTarget: ShareTarget?): Result<Unit> {
        val ownedSender = shareTarget?.takeIf { isShareAllowed(it, shouldRequireControl = true) }?.let {
            AirPushDeviceLink.captureSender()
        }
        return withContext(ioDispatcher) {
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // Blank text is refused only after the target check passes.
            if (text.isBlank()) return@withContext Result.failure(IllegalArgumentException("text_empty"))
            val traceId = "text-${System.nanoTime().toString(16)}"
            Log.i("AirPushTransfer", "event=transfer_start trace_id=$traceId direction=send content=text")
            val message = JSONObject()
                .put("v", PROTOCOL_VERSION)
                .put("t", "text")
                .put("text", text)
            // sent is true only if the control message was delivered; a pinned target must still
            // be current and a sender must have been captured.
            val sent = if (shareTarget == null) {
                sendControl(message)
            } else if (isShareAllowed(shareTarget, shouldRequireControl = true)) {
                ownedSender?.invoke(message) == true
            } else {
                false
            }
            if (sent) {
                Log.i("AirPushTransfer", "event=transfer_completed trace_id=$traceId channel=control")
                return@withContext Result.success(Unit)
            }
            // Control link did not deliver: fall back to the high-speed Wi-Fi link.
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // The Wi-Fi fallback is used only when the high-speed link is already ready; it is not
            // brought up just for text.
            if (!highSpeedLink.isReady()) {
                return@withContext failure("control_link_unavailable")
            }
            highSpeedLink.ensureReady(HIGH_SPEED_RETRY_TIMEOUT_MS, shareTarget).getOrElse {
                return@withContext failure("tls_required")
            }
            // For a pinned target the text goes through that target's captured session, and a
            // missing session counts as not sent.
            val session = shareTarget?.let(highSpeedLink::captureShareSession)
            val fallbackSent = try {
                if (shareTarget == null) {
                    highSpeedLink.sendText(text)
                } else {
                    session?.takeIf { highSpeedLink.sendText(text, it) } != null
                }
            } catch (_: CarHotspotClient.TransferTlsException) {
                return@withContext failure("tls_required")
            }
            if (fallbackSent) {
                Log.i("AirPushTransfer", "event=transfer_fallback trace_id=$traceId reason=control_link_unavailable channel=wifi")
                Log.i("AirPushTransfer", "event=transfer_completed trace_id=$traceId channel=wifi")
                Result.success(Unit)
            } else {
                Log.w("AirPushTransfer", "event=transfer_failed trace_id=$traceId reason=control_and_wifi_unavailable")
                Result.failure(IllegalStateException("control_link_unavailable"))
            }
        }
    }

    /**
     * Unlike sendText there is no Wi-Fi fallback, and a pinned target must be current with a
     * control link both before and inside the IO context.
     */
    override suspend fun sendWebLink(url: String, title: String?, shareTarget: ShareTarget?): Result<Unit> {
        val ownedSender = shareTarget?.takeIf { isShareAllowed(it, shouldRequireControl = true) }?.let {
            AirPushDeviceLink.captureSender()
        }
        return withContext(ioDispatcher) {
            if (!isShareAllowed(shareTarget, shouldRequireControl = true)) return@withContext failure("cancelled")
            val normalized = normalizeHttpUrl(url)
                ?: return@withContext Result.failure(IllegalArgumentException("web_link_invalid"))
            // Each message gets a random id and the sender's wall-clock time in milliseconds.
            val messageId = UUID.randomUUID().toString()
            val sourceTimestampMs = System.currentTimeMillis()
            // Titles are trimmed and cut to 120 characters, and a blank title is left out of the
            // message.
            val safeTitle = title?.trim()?.take(MAX_TITLE_LENGTH)?.takeIf { it.isNotEmpty() }
            // Only the host is logged, and a URL that fails to parse logs an empty host.
            val host = runCatching { URI(normalized.url).host }.getOrNull().orEmpty()
            Log.i("AirPushTransfer", "event=web_link_send_start message_id=$messageId url_host=$host")
            val message = JSONObject()
                .put("v", PROTOCOL_VERSION)
                .put("t", "share_web_link")
                .put("messageId", messageId)
                .put("url", normalized.url)
                .put("httpsInferred", normalized.isHttpsInferred)
                .put("timestamp", sourceTimestampMs)
            if (safeTitle != null) message.put("title", safeTitle)
            val sent = if (shareTarget == null) {
                sendControl(message)
            } else if (isShareAllowed(shareTarget, shouldRequireControl = true)) {
                ownedSender?.invoke(message) == true
            } else {
                false
            }
            if (sent) {
                Log.i("AirPushTransfer", "event=web_link_send_completed message_id=$messageId")
                Result.success(Unit)
            } else {
                Log.w("AirPushTransfer", "event=web_link_send_failed message_id=$messageId reason=control_link_unavailable")
                Result.failure(IllegalStateException("control_link_unavailable"))
            }
        }
    }


    /**
     * Each precondition failure returns a failure without ending the transfer, so sendContentUri
     * can still try classic Bluetooth; only a loss of ownership after the upload cancels, and a
     * finished upload completes.
     */
    private fun trySendOverWifi(
        transferId: String,
        operationGeneration: Long,
        cancellation: AtomicBoolean,
        resolvedSource: ResolvedSource,
        shareTarget: ShareTarget?,
    ): Result<Unit> {
        if (!isShareAllowed(shareTarget, shouldRequireControl = false)) {
            return failure("cancelled")
        }
        // A pinned target must have a live Wi-Fi session, and the endpoint must use the same route
        // as that session.
        val wifiSession = shareTarget?.let { highSpeedLink.captureShareSession(it) }
        if (shareTarget != null && wifiSession == null) {
            return failure("wifi_not_ready")
        }
        if (!highSpeedLink.isReady()) {
            return Result.failure(IllegalStateException("wifi_not_ready"))
        }
        // An unknown size, -1 from resolveSource, can't be uploaded over Wi-Fi.
        if (resolvedSource.file.sizeBytes < 0L) {
            return Result.failure(IllegalStateException("file_size_unknown"))
        }
        val endpoint = highSpeedLink.captureTransferEndpoint()
            ?: throw CarHotspotClient.TransferTlsException()
        if (wifiSession != null && endpoint.route != wifiSession.route) {
            return failure("cancelled")
        }
        // The endpoint is pinged before the file is opened, and a failed ping returns
        // wifi_health_failed.
        if (!highSpeedLink.ping(endpoint)) {
            return Result.failure(IllegalStateException("wifi_health_failed"))
        }
        if (wifiSession != null && !highSpeedLink.isShareSessionCurrent(wifiSession)) {
            return failure("cancelled")
        }
        if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
            return failure("cancelled")
        }
        // The stream is opened outside the lock and closed at once if ownership is lost while
        // Running is being set; otherwise use closes it after the upload.
        val input = contentResolver.openInputStream(resolvedSource.uri)
            ?: return Result.failure(IllegalStateException("file_unavailable"))
        val channel = highSpeedLink.currentChannel()
        synchronized(stateLock) {
            if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                input.close()
                return failure("cancelled")
            }
            activeChannel = channel
            mutableTransferState.value = TransferState.Running(
                transferId = transferId,
                direction = TransferDirection.SEND,
                channel = channel,
                displayName = resolvedSource.file.name,
                completedBytes = 0L,
                totalBytes = resolvedSource.file.sizeBytes,
            )
        }
        val uploaded = input.use { wifiInput ->
            highSpeedLink.upload(
                fileName = resolvedSource.file.name,
                sizeBytes = resolvedSource.file.sizeBytes,
                input = wifiInput,
                onProgress = { completedBytes: Long, totalBytes: Long ->
                    synchronized(stateLock) {
                        if (ownsOutgoingTransfer(transferId, operationGeneration, cancellation) &&
                            isShareOwnerCurrent(shareTarget)
                        ) {
                            mutableTransferState.value = TransferState.Running(
                                transferId = transferId,
                                direction = TransferDirection.SEND,
                                channel = channel,
                                displayName = resolvedSource.file.name,
                                completedBytes = completedBytes,
                                totalBytes = totalBytes,
                            )
                        }
                    }
                },
                isCancelled = {
                    !ownsOutgoingTransfer(transferId, operationGeneration, cancellation) ||
                        !isShareOwnerCurrent(shareTarget)
                },
                endpoint = endpoint,
            )
        }
        // Ownership is checked before the upload result, so a cancel during the upload ends as
        // Cancelled even if the upload reported success.
        if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
            return cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
        }
        if (!uploaded) {
            return Result.failure(IllegalStateException("wifi_upload_failed"))
        }
        return completeActiveTransfer(
            transferId = transferId,
            direction = TransferDirection.SEND,
            channel = channel,
            files = listOf(resolvedSource.file),
            operationGeneration = operationGeneration,
        )
    }

    /**
     * The whole file is read into memory, and the target is checked with a control link required
     * both before and after the read.
     */
    private suspend fun sendOverClassicBluetooth(
        transferId: String,
        operationGeneration: Long,
        cancellation: AtomicBoolean,
        resolvedSource: ResolvedSource,
        shareTarget: ShareTarget?,
    ): Result<Unit> {
        if (!isShareAllowed(shareTarget, shouldRequireControl = true)) {
            return cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
        }
        val bytes = readClassicFallbackBytes(resolvedSource.uri, cancellation)
        if (!isShareAllowed(shareTarget, shouldRequireControl = true)) {
            return cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
        }
        if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
            return cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
        }
        synchronized(stateLock) {
            if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                return failure("cancelled")
            }
            activeChannel = TransferChannel.BLUETOOTH_CLASSIC
            mutableTransferState.value = TransferState.Running(
                transferId = transferId,
                direction = TransferDirection.SEND,
                channel = TransferChannel.BLUETOOTH_CLASSIC,
                displayName = resolvedSource.file.name,
                completedBytes = 0L,
                totalBytes = bytes.size.toLong(),
            )
        }

        // Completion arrives through onComplete; a false return from sendClassicFile means it was
        // not taken, and the coroutine resumes with false at once. The isActive guards keep the
        // continuation from being resumed twice.
        val isSent = suspendCancellableCoroutine<Boolean> { continuation ->
            if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                continuation.resume(false)
                return@suspendCancellableCoroutine
            }
            val isAccepted = AirPushDeviceLink.sendClassicFile(
                fileName = resolvedSource.file.name,
                fileBytes = bytes,
                onComplete = { accepted: Boolean ->
                    if (continuation.isActive) {
                        continuation.resume(accepted)
                    }
                },
                shareTarget = shareTarget,
            )
            if (!isAccepted && continuation.isActive) {
                continuation.resume(false)
            }
        }

        if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
            return cancelActiveTransfer(transferId, TransferDirection.SEND, operationGeneration)
        }
        if (!isSent) {
            return failActiveTransfer(transferId, "bluetooth_upload_failed", operationGeneration)
        }
        // The reported size is the number of bytes actually read, which can differ from the size
        // resolveSource found.
        return completeActiveTransfer(
            transferId = transferId,
            direction = TransferDirection.SEND,
            channel = TransferChannel.BLUETOOTH_CLASSIC,
            files = listOf(resolvedSource.file.copy(sizeBytes = bytes.size.toLong())),
            operationGeneration = operationGeneration,
        )
    }

    /**
     * The pending trace id is taken and cleared atomically, so only the first clip_value answers a
     * request, and any further or unrequested reply is logged and dropped.
     */
    private fun handleClipboardValue(message: JSONObject) {
        val traceId = synchronized(stateLock) {
            val pendingTraceId = pendingClipboardTraceId
            pendingClipboardTraceId = null
            pendingTraceId
        }
        if (traceId == null) {
            Log.w("AirPushTransfer", "event=clipboard_response_ignored reason=unsolicited")
            return
        }
        // A non-blank error field becomes a Failure event carrying the peer's code.
        val error = message.optString("error")
        if (error.isNotBlank()) {
            Log.w("AirPushTransfer", "event=clipboard_request_failed trace_id=$traceId reason=$error")
            mutableClipboardEvents.tryEmit(ClipboardEvent.Failure(error, traceId))
            return
        }
        val text = message.optString("text")
        // The limit counts UTF-8 bytes, 32 KiB, the same limit SendClipboardOperation applies to
        // outgoing text.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_CLIPBOARD_TEXT_BYTES) {
            Log.w(
                "AirPushTransfer",
                "event=clipboard_request_failed trace_id=$traceId reason=clipboard_too_large",
            )
            mutableClipboardEvents.tryEmit(
                ClipboardEvent.Failure(errorCode = "clipboard_too_large", traceId = traceId),
            )
            return
        }
        Log.i("AirPushTransfer", "event=clipboard_request_completed trace_id=$traceId")
        mutableClipboardEvents.tryEmit(ClipboardEvent.RemoteText(text, traceId))
    }


    /**
     * Either stores a valid offer as the single pending offer and publishes AwaitingAcceptance, or
     * rejects it through reply; an offer with no reply channel, a stale connection owner, a blank
     * tid or an already known tid gets no answer at all.
     */
    private fun handleIncomingOffer(
        offer: JSONObject,
        receivedAtElapsedMillis: Long,
        ownerGeneration: Long,
        reply: ((JSONObject) -> Boolean)?
    ) {
        if (reply == null || !AirPushConnectionService.isOwnerGenerationCurrent(ownerGeneration)) {
            return
        }
        val tid = offer.optString("tid")
        if (tid.isBlank()) {
            return
        }
        synchronized(stateLock) {
            // The duplicate check runs before parsing and again below, because the lock is
            // released while parsing.
            if (tid == pendingIncomingOffer?.transferId || tid == activeTransferId) return
        }
        val goip = offer.optString("goip")
        // A blank goip falls back to a fixed default address, which must still pass the private
        // IPv4 check below.
        val sourceAddress = if (goip.isBlank()) "192.168.49.1" else goip
        // Only recv_tls_v exactly 1 is accepted; a missing field reads as 0 and is rejected as
        // tls_required.
        if (offer.optInt("recv_tls_v") != 1) {
            reply(recvReject(tid, "tls_required"))
            Log.w("AirPushTransfer", "event=transfer_offer_rejected trace_id=$tid reason=tls_required")
            return
        }
        val parsedFiles = parseIncomingFiles(offer.optJSONArray("files"))
        if (!PrivacyNetworkPolicy.isPrivateIpv4Address(sourceAddress) || parsedFiles == null) {
            reply(recvReject(tid, "invalid_offer"))
            Log.w("AirPushTransfer", "event=transfer_offer_rejected trace_id=$tid reason=invalid_offer")
            return
        }
        val (files, expectedFiles) = parsedFiles
        val accepted = synchronized(stateLock) {
            // A duplicate offer that arrived meanwhile is ignored without a reply.
            if (tid == pendingIncomingOffer?.transferId || tid == activeTransferId) return
            val current = sessionCoordinator.snapshot.value
            // Busy if a connection change is pending, another offer is waiting, a transfer is
            // active here, or the session coordinator reports an active transfer or cast.
            if (
                isConnectionChangePending ||
                pendingIncomingOffer != null ||
                activeTransferId != null ||
                !AirPushConnectionService.isOwnerGenerationCurrent(ownerGeneration) ||
                current.activeTransferId != null ||
                current.activeCastId != null
            ) {
                false
            } else {
                // The offer is stored as a new JSONObject built from its serialized text, with a
                // deadline 28 seconds after receipt on the elapsed-realtime clock.
                pendingIncomingOffer = PendingIncomingOffer(
                    tid,
                    JSONObject(offer.toString()),
                    files,
                    expectedFiles,
                    sourceAddress,
                    receivedAtElapsedMillis + RECV_ACCEPT_TIMEOUT_MS,
                    ownerGeneration,
                    reply
                )
                mutableTransferState.value = TransferState.AwaitingAcceptance(
                    tid,
                    files,
                    files.sumOf(TransferFile::sizeBytes)
                )
                true
            }
        }
        // The busy reject is sent after the lock has been released.
        if (!accepted) {
            reply(recvReject(tid, "transfer_busy"))
            return
        }
        Log.i("AirPushTransfer", "event=transfer_offer trace_id=$tid direction=receive count=${files.size}")
    }

    /**
     * Events are applied under the lock, and only while this operation owns the transfer.
     */
    private fun handleReceiveEvent(transferId: String, operationGeneration: Long, event: FileRecvServer.Event) {
        synchronized(stateLock) {
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return
            when (event) {
                is FileRecvServer.Event.Progress -> {
                    // Progress adds the current file's received bytes to the bytes of files
                    // already landed and caps the sum at the offered total. Example: with a total
                    // of 300 and a first file landed at 100, a second file at 150 received gives
                    // 250.
                    val total = currentReceiveTotalBytes()
                    mutableTransferState.value = TransferState.Running(
                        transferId = transferId,
                        direction = TransferDirection.RECEIVE,
                        channel = activeChannel,
                        displayName = event.name,
                        completedBytes = (landedBytes + event.received).coerceAtMost(total),
                        totalBytes = total
                    )
                }
                is FileRecvServer.Event.Landed -> {
                    // Every landed event is counted, but only a successful one with a URI adds
                    // bytes, a TransferFile and a record to persist.
                    landedFileCount += 1
                    val uri = event.uri
                    if (event.ok && uri != null) {
                        landedBytes += event.size
                        receivedFiles = receivedFiles + TransferFile(event.name, event.mime, event.size)
                        landedReceivedFiles = landedReceivedFiles + ReceivedFile(
                            id = UUID.randomUUID().toString(),
                            transferId = transferId,
                            displayName = event.name,
                            contentUri = uri.toString(),
                            mimeType = event.mime,
                            sizeBytes = event.size,
                            receivedAtMillis = System.currentTimeMillis()
                        )
                    }
                }
            }
        }
    }

    private fun handleIncomingDone(done: JSONObject) {
        val tid = done.optString("tid")
        val completion = synchronized(stateLock) {
            // Accepted only for the active receive transfer while it still passes the ownership
            // check at the current generation; an unknown or stale tid is ignored.
            if (tid.isBlank() || tid != activeTransferId || !ownsIncomingTransfer(tid, activeTransferGeneration) || activeDirection != TransferDirection.RECEIVE) return
            val landed = landedReceivedFiles
            val files = receivedFiles
            val channel = activeChannel
            // The records are taken and cleared under the lock, so each batch is handed to
            // saveReceivedRecords once.
            landedReceivedFiles = emptyList()
            Triple(activeTransferGeneration, landed, files to channel)
        }
        // Records are saved even when the peer reports failures; a failed count above zero ends
        // the transfer as receive_failed, and otherwise it completes with the files and channel
        // captured above.
        saveReceivedRecords(tid, completion.second)
        if (done.optInt("failed", 0) > 0) {
            failActiveTransfer(tid, "receive_failed", completion.first)
        } else {
            completeActiveTransfer(tid, TransferDirection.RECEIVE, completion.third.second, completion.third.first, completion.first)
        }
    }

    /**
     * Saving runs in receivedRecordScope, so completing the transfer does not wait for it.
     */
    private fun saveReceivedRecords(transferId: String, records: List<ReceivedFile>) {
        if (records.isEmpty()) return
        receivedRecordScope.launch {
            runCatching {
                SaveReceivedRecordsOperation(records, this@DeviceLinkTransferRepository, transferId)()
            }.onFailure { throwable ->
                // Fail the transfer if it is still running when its records could not be stored.
                synchronized(stateLock) {
                    if (
                        activeTransferId == transferId &&
                        mutableTransferState.value is TransferState.Running
                    ) {
                        failActiveTransfer(transferId, "received_file_persistence_failed", activeTransferGeneration)
                    }
                }
                // Rethrowing passes the error to the scope's handler, which logs it.
                throw throwable
            }
        }
    }

    /** Parses the offered file list; returns null if any entry is invalid or a limit is exceeded. */
    private fun parseIncomingFiles(
        inputFiles: JSONArray?
    ): Pair<List<TransferFile>, List<FileRecvServer.ExpectedFile>>? {
        // Limits: 1 to 200 entries, each 0 to 4 GiB, at most 10 GiB in total; a null or non-object
        // entry also rejects the whole list.
        if (inputFiles == null || inputFiles.length() !in 1..MAX_RECEIVE_FILES) {
            return null
        }
        val files = ArrayList<TransferFile>(inputFiles.length())
        val expectedFiles = ArrayList<FileRecvServer.ExpectedFile>(inputFiles.length())
        var totalBytes = 0L
        for (index in 0 until inputFiles.length()) {
            val entry = inputFiles.optJSONObject(index) ?: return null
            // name falls back to filename, and size falls back to length only when size is absent;
            // a missing value reads as -1, which fails the range check.
            val name = entry.optString("name").ifBlank {
                entry.optString("filename")
            }
            val size = if (entry.has("size")) {
                entry.optLong("size", -1L)
            } else {
                entry.optLong("length", -1L)
            }
            val mime = entry.optString("mime")
            if (
                !isValidIncomingName(name) ||
                size !in 0L..MAX_RECEIVE_FILE_BYTES
            ) {
                return null
            }
            // Written as a subtraction so the sum can't overflow. Example: two 4 GiB files give 8
            // GiB, and a third 4 GiB file fails because 8 GiB > 10 GiB - 4 GiB.
            if (
                totalBytes > MAX_RECEIVE_TOTAL_BYTES - size
            ) {
                return null
            }
            totalBytes += size
            files.add(TransferFile(name, mime, size))
            // Each ExpectedFile carries the entry's index in the offer along with its name, size
            // and mime.
            expectedFiles.add(FileRecvServer.ExpectedFile(index, name, size, mime))
        }
        return files to expectedFiles
    }

    /**
     * Rejects names that could act as paths: any slash or backslash, . or .., control characters
     * below 0x20, or more than 255 characters.
     */
    private fun isValidIncomingName(value: String): Boolean {
        return value.isNotBlank() &&
            value.length <= MAX_INCOMING_NAME_LENGTH &&
            value != "." &&
            value != ".." &&
            value.none { character -> character == '/' || character == '\\' || character.code < 0x20 }
    }

    /** Resolves a content URI into the name, MIME type and size of the file to send. */
    private fun resolveSource(source: TransferSource.ContentUri): ResolvedSource? {
        val uri = runCatching {
            Uri.parse(source.uri)
        }.getOrNull() ?: return null
        // The name starts as the URI's last path segment; a non-null DISPLAY_NAME replaces it, and
        // a blank one leaves it null, which later becomes file.
        var displayName: String? = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank)
        var sizeBytes = -1L
        var mimeType = contentResolver.getType(uri).orEmpty()
        // Query failures are swallowed, leaving the path-based name and an unknown size.
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        displayName = cursor.getString(nameIndex)?.takeIf(String::isNotBlank)
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // Without a SIZE value, the length of an asset file descriptor is tried; -1 remains when
        // that fails too, and that size rules out both the Wi-Fi upload and the classic fallback.
        if (sizeBytes < 0L) {
            sizeBytes = runCatching {
                contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                    descriptor.length
                } ?: -1L
            }.getOrDefault(-1L)
        }
        if (mimeType.isBlank()) {
            mimeType = "application/octet-stream"
        }
        val canonicalName = displayName ?: "file"
        val extension = canonicalName.substringAfterLast('.', "")
        // A name whose extension is 1 to 5 letters or digits is sent unchanged; otherwise an
        // extension from the MIME type is appended. Example: report with application/pdf becomes
        // report.pdf, while notes.backup with text/plain becomes notes.backup.txt.
        val wireName = if (Regex("[A-Za-z0-9]{1,5}").matches(extension)) {
            canonicalName
        } else {
            MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.takeIf(String::isNotBlank)
                ?.let { value -> "$canonicalName.$value" }
                ?: canonicalName
        }
        return ResolvedSource(uri, TransferFile(wireName, mimeType, sizeBytes))
    }


    /**
     * Reads in 16 KiB chunks and checks the cancellation flag before each read; passing 2 MiB
     * throws IllegalArgumentException, cancellation throws IllegalStateException, and both end in
     * sendContentUri's generic catch.
     */
    private fun readClassicFallbackBytes(
        uri: Uri,
        cancelled: AtomicBoolean,
    ): ByteArray {
        val input = contentResolver.openInputStream(uri) ?: error("file_unavailable")
        return input.use {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(CLASSIC_BUFFER_SIZE)
            var total = 0L
            while (!cancelled.get()) {
                val read = it.read(buffer)
                if (read < 0) return output.toByteArray()
                total += read
                require(total <= CLASSIC_MAX_FILE_BYTES) { "bluetooth_file_too_large" }
                output.write(buffer, 0, read)
            }
            error("cancelled")
        }
    }

    /**
     * Receive totals come from the published state, so outside Preparing or Running the progress
     * cap is 0.
     */
    private fun currentReceiveTotalBytes(): Long =
        when (val state = mutableTransferState.value) {
            is TransferState.Preparing -> state.totalBytes
            is TransferState.Running -> state.totalBytes
            else -> 0L
        }

    /**
     * Returns success whether or not this call finished the transfer; only an actual finish is
     * logged.
     */
    private fun completeActiveTransfer(
        transferId: String,
        direction: TransferDirection,
        channel: TransferChannel,
        files: List<TransferFile>,
        operationGeneration: Long? = null,
    ): Result<Unit> {
        if (!finishOwnedTransfer(
                transferId,
                TransferState.Completed(transferId, direction, channel, files),
                operationGeneration,
            )
        ) {
            return Result.success(Unit)
        }
        Log.i(
            "AirPushTransfer",
            "event=transfer_finish trace_id=$transferId direction=${direction.name.lowercase()} " +
                "channel=${channel.name.lowercase()}",
        )
        return Result.success(Unit)
    }

    /**
     * The direction is read first because finishOwnedTransfer clears it. A call that no longer
     * owns the transfer returns success, so only the path that actually ends the transfer reports
     * the error code.
     */
    private fun failActiveTransfer(
        transferId: String,
        errorCode: String,
        operationGeneration: Long? = null,
    ): Result<Unit> {
        val direction = synchronized(stateLock) { activeDirection }
        if (!finishOwnedTransfer(
                transferId,
                TransferState.Failed(transferId, direction, errorCode),
                operationGeneration,
            )
        ) {
            return Result.success(Unit)
        }
        Log.w(
            "AirPushTransfer",
            "event=transfer_failed trace_id=$transferId reason=$errorCode",
        )
        return failure(errorCode)
    }

    /**
     * Always returns success; only an actual finish is logged.
     */
    private fun cancelActiveTransfer(
        transferId: String,
        direction: TransferDirection,
        operationGeneration: Long? = null,
    ): Result<Unit> {
        if (finishOwnedTransfer(
                transferId,
                TransferState.Cancelled(transferId, direction, "cancelled"),
                operationGeneration,
            )
        ) {
            Log.i(
                "AirPushTransfer",
                "event=transfer_cancel trace_id=$transferId direction=${direction.name.lowercase()}",
            )
        }
        return Result.success(Unit)
    }

    /**
     * Finishes only when the id matches, the generation matches if one is given, and either the
     * cancellation flag is clear or the terminal state is Cancelled. Example: after cancel raises
     * the flag, a racing failActiveTransfer is refused and cancelActiveTransfer wins.
     */
    private fun finishOwnedTransfer(
        transferId: String,
        terminalState: TransferState,
        operationGeneration: Long?,
    ): Boolean {
        var serverToStop: FileRecvServer? = null
        synchronized(stateLock) {
            if (activeTransferId != transferId ||
                operationGeneration != null && activeTransferGeneration != operationGeneration ||
                operationCancellation.get() && terminalState !is TransferState.Cancelled
            ) {
                return false
            }
            // All the reset, including releasing the coordinator slot, happens under the lock,
            // while the detached server is stopped after the lock is released.
            serverToStop = receiveServer
            receiveServer = null
            activeTransferId = null
            activeTransferGeneration += 1
            activeDirection = null
            activeIncomingOwnerGeneration = null
            activeIncomingSender = null
            activeChannel = TransferChannel.UNKNOWN
            landedFileCount = 0
            landedBytes = 0L
            receivedFiles = emptyList()
            landedReceivedFiles = emptyList()
            mutableTransferState.value = terminalState
            sessionCoordinator.finishTransfer(transferId)
        }
        serverToStop?.stop()
        return true
    }

    /**
     * Ownership needs the very flag instance this operation installed, that flag still clear, and
     * no pending connection change.
     */
    private fun ownsOutgoingTransfer(
        transferId: String,
        operationGeneration: Long,
        cancelled: AtomicBoolean,
    ): Boolean = synchronized(stateLock) {
        !isConnectionChangePending &&
            activeTransferId == transferId &&
            activeTransferGeneration == operationGeneration &&
            operationCancellation === cancelled &&
            !cancelled.get()
    }

    /**
     * A reply to an offer goes only over the connection it came from and only while that
     * connection's owner generation is current; otherwise nothing is sent and false is returned.
     */
    private fun sendIncomingControl(
        offer: PendingIncomingOffer,
        message: JSONObject,
    ): Boolean {
        if (!AirPushConnectionService.isOwnerGenerationCurrent(offer.ownerGeneration)) return false
        return offer.sendToOrigin(message)
    }

    /**
     * The default control link, used when no share target is pinned and by the clipboard
     * operations.
     */
    internal fun sendControl(message: JSONObject): Boolean = AirPushPhoneLinkHolder.send(message)

    /**
     * The error code is the message of an IllegalStateException, and sendContentUri reads such
     * messages back as codes.
     */
    internal fun failure(errorCode: String): Result<Unit> = Result.failure(IllegalStateException(errorCode))

    private fun recvReject(
        transferId: String,
        reasonCode: String,
    ): JSONObject =
        JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("t", "recv_reject")
            .put("tid", transferId)
            .put("reason", reasonCode)

    /**
     * deadlineMillis is on the elapsedRealtime clock, and sendToOrigin is the reply channel
     * captured with the offer.
     */
    private data class PendingIncomingOffer(
        val transferId: String,
        val message: JSONObject,
        val files: List<TransferFile>,
        val expectedFiles: List<FileRecvServer.ExpectedFile>,
        val sourceAddress: String,
        val deadlineMillis: Long,
        val ownerGeneration: Long,
        val sendToOrigin: (JSONObject) -> Boolean,
    )

    /**
     * What prepareForConnectionChange cleared, kept so it can stop the server and notify the old
     * peer after the lock is released.
     */
    private data class ConnectionChangeTransfer(
        val transferId: String?,
        val direction: TransferDirection?,
        val server: FileRecvServer?,
        val pendingOfferId: String?,
    )

    /**
     * file.sizeBytes is -1 when no size could be found.
     */
    data class ResolvedSource(
        val uri: Uri,
        val file: TransferFile,
    )


    /**
     * isHttpsInferred tells the peer whether the https scheme was added rather than typed.
     */
    private data class NormalizedWebLink(val url: String, val isHttpsInferred: Boolean)

    private companion object {
        const val TAG = "AirPushTransfer"
        const val CLASSIC_BUFFER_SIZE = 16 * 1024
        const val MAX_FILE_NAME_LENGTH = 255
        const val DEFAULT_FILE_NAME = "file"
        const val MAX_CLIPBOARD_TEXT_BYTES = 32 * 1024
        const val DEFAULT_RECEIVE_GATEWAY = "192.168.49.1"
        const val ERROR_BLUETOOTH_FILE_TOO_LARGE = "bluetooth_file_too_large"
        const val ERROR_BLUETOOTH_UPLOAD_FAILED = "bluetooth_upload_failed"
        const val ERROR_BUSY = "transfer_busy"
        const val ERROR_CANCELLED = "cancelled"
        const val ERROR_CLIPBOARD_EMPTY = "clipboard_empty"
        const val ERROR_CLIPBOARD_REQUEST_BUSY = "clipboard_request_busy"
        const val ERROR_CLIPBOARD_TOO_LARGE = "clipboard_too_large"
        const val ERROR_CONTROL_LINK_UNAVAILABLE = "control_link_unavailable"
        const val ERROR_FILE_READ_FAILED = "file_read_failed"
        const val ERROR_FILE_SIZE_UNKNOWN = "file_size_unknown"
        const val ERROR_FILE_UNAVAILABLE = "file_unavailable"
        const val ERROR_INVALID_OFFER = "invalid_offer"
        const val ERROR_INVALID_TRACE = "invalid_trace"
        const val ERROR_JOIN_TIMEOUT = "join_timeout"
        const val ERROR_OFFER_NOT_FOUND = "incoming_offer_not_found"
        const val ERROR_RECEIVE_FAILED = "receive_failed"
        const val ERROR_SERVER_START_FAILED = "server_start_failed"
        const val ERROR_TEXT_EMPTY = "text_empty"
        const val ERROR_TLS_REQUIRED = "tls_required"
        const val ERROR_TRANSFER_NOT_ACTIVE = "transfer_not_active"
        const val ERROR_WEB_LINK_INVALID = "web_link_invalid"
        const val ERROR_WIFI_HEALTH_FAILED = "wifi_health_failed"
        const val ERROR_WIFI_NOT_READY = "wifi_not_ready"
        const val ERROR_WIFI_UPLOAD_FAILED = "wifi_upload_failed"
        const val MAX_BLUETOOTH_FILE_BYTES = 2097152L
        const val MAX_RECEIVE_FILES = 200
        const val MAX_RECEIVE_FILE_BYTES = 4294967296L
        const val MAX_RECEIVE_TOTAL_BYTES = 10737418240L
        const val RECEIVE_OFFER_TIMEOUT_MILLIS = 28000L
        // Time kept back from the offer deadline for starting the server and sending recv_ready.
        const val RECEIVE_READY_RESERVE_MILLIS = 1000L
        const val SEND_LINK_TIMEOUT_MILLIS = 30000L
        const val PROTOCOL_VERSION = 1
        const val APKLINK_RECV_READY = "recv_ready"
        const val APKLINK_RECV_CANCEL = "recv_cancel"
        private const val HIGH_SPEED_RETRY_TIMEOUT_MS = 30_000L
        private const val MAX_TITLE_LENGTH = 120
        // Window for accepting an offer, counted from its receipt.
        const val RECV_ACCEPT_TIMEOUT_MS = 28_000L
        const val MAX_INCOMING_NAME_LENGTH = 255
        // Upper bound for a payload read into memory for the classic Bluetooth fallback.
        private const val CLASSIC_MAX_FILE_BYTES = 2L * 1024L * 1024L

        private const val MAX_WEB_LINK_CHARS = 4096
        // Matches any scheme followed by ://, so such input is rejected instead of being prefixed.
        private val EXPLICIT_URI_SCHEME_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9+.\\-]*://")

        fun normalizeHttpUrl(raw: String): NormalizedWebLink? {
            val value = raw.trim()
            if (value.isEmpty() || value.length > MAX_WEB_LINK_CHARS) return null
            // Whitespace or a control character anywhere inside the link rejects it, not only at
            // the ends.
            if (value.any { it.isWhitespace() || Character.isISOControl(it) }) return null
            val explicitHttp = value.startsWith("https://", ignoreCase = true) ||
                value.startsWith("http://", ignoreCase = true)
            val inferred = !explicitHttp
            val candidate = when {
                explicitHttp -> value
                value.startsWith("//") -> "https:" + value
                // Input with another explicit scheme is rejected rather than completed with https://.
                EXPLICIT_URI_SCHEME_PATTERN.containsMatchIn(value) -> return null
                else -> "https://$value"
            }
            if (candidate.length > MAX_WEB_LINK_CHARS) return null
            val uri = runCatching { java.net.URI(candidate) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host ?: return null
            if (host.isBlank()) return null
            // -1 means no port was given.
            if (uri.port !in -1..65535) return null
            if (inferred) {
                // A completed default is allowed for plausible host names, not arbitrary text.
                if (uri.rawUserInfo != null) return null
                if ((uri.rawAuthority ?: "").endsWith(":")) return null
                val plausibleHost = host.equals("localhost", ignoreCase = true) ||
                    host.contains('.') ||
                    host.startsWith("[")
                if (!plausibleHost) return null
            }
            return NormalizedWebLink(candidate, inferred)
        }
    }
}
