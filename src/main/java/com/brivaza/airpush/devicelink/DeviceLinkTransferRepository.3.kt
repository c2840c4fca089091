package com.brivaza.airpush.devicelink

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferFile
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceLinkTransferRepository(
    context: Context,
    private val sessionCoordinator: SessionCoordinator,
    private val highSpeedLink: DeviceHighSpeedLink,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {

    private val applicationContext = context.applicationContext
    private val stateLock = Any()

    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)

    private var pendingIncomingOffer: PendingIncomingOffer? = null
    private var activeTransferId: String? = null
    private var activeDirection: TransferDirection? = null
    private var activeChannel: TransferChannel = TransferChannel.UNKNOWN
    /**
     * Increased on every accepted receive. Callbacks and ownership checks compare against the
     * value captured at that point, so work left over from an ended or replaced transfer cannot
     * change the current state.
     */
    private var activeTransferGeneration: Long = 0
    private var activeIncomingOwnerGeneration: Long? = null
    private var activeIncomingSender: ((JSONObject) -> Boolean)? = null
    private var isConnectionChangePending = false
    private var landedFileCount = 0
    private var landedBytes = 0L
    private var receivedFiles: List<TransferFile> = emptyList()
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()
    private var receiveServer: FileRecvServer? = null
    private var operationCancellation: AtomicBoolean? = null

    // Claims the pending incoming offer, joins the high-speed link, starts a receive server and
    // tells the sender where to connect.
    override suspend fun acceptIncoming(transferId: String): Result<Unit> = withContext(ioDispatcher) {
        // The offer is kept so the reject can be sent after the lock is released. The default code
        // covers a refused start in the coordinator.
        var rejectedOffer: PendingIncomingOffer? = null
        var rejectionCode = "transfer_busy"
        var operationGeneration = 0L
        val preparation = synchronized(stateLock) {
            // A repeated accept for the receive already running succeeds without doing anything.
            if (activeTransferId == transferId && activeDirection == TransferDirection.RECEIVE) {
                return@withContext Result.success(Unit)
            }
            val offer = pendingIncomingOffer?.takeIf { it.transferId == transferId }
                ?: return@withContext failure("incoming_offer_not_found")
            rejectedOffer = offer
            if (
                !AirPushConnectionService.isOwnerGenerationCurrent(offer.ownerGeneration) ||
                isConnectionChangePending
            ) {
                pendingIncomingOffer = null
                rejectionCode = "cancelled"
                null
            } else if (SystemClock.elapsedRealtime() >= offer.deadlineMillis - 1_000L) {
                pendingIncomingOffer = null
                rejectionCode = "join_timeout"
                mutableTransferState.value =
                    TransferState.Failed(transferId, TransferDirection.RECEIVE, rejectionCode)
                null
            } else if (!sessionCoordinator.tryStartTransfer(transferId)) {
                pendingIncomingOffer = null
                // Only a waiting prompt is cleared. A state that belongs to another transfer is
                // left as it is.
                if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                    mutableTransferState.value = TransferState.Idle
                }
                null
            } else {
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
                // The second half is ignored below because the operation generation is already
                // held in a local variable.
                offer to operationGeneration
            }
        }
        if (preparation == null) {
            rejectedOffer?.let { sendIncomingControl(it, recvReject(transferId, rejectionCode)) }
            return@withContext failure(rejectionCode)
        }
        val (offer, _) = preparation
        // Captured so the cancel check that the join polls sees this coroutine's cancellation.
        val operationContext = currentCoroutineContext()
        Log.i(TAG, "event=transfer_start trace_id=$transferId direction=receive")

        var startedServer: FileRecvServer? = null
        try {
            val address = highSpeedLink.joinIncoming(
                message = offer.message,
                senderAddress = offer.sourceAddress,
                deadlineMillis = offer.deadlineMillis - 1_000L,
                isCanceled = {
                    !operationContext.isActive || !ownsIncomingTransfer(transferId, operationGeneration)
                },
            )
            operationContext.ensureActive()
            // Ownership is checked again after each suspending step because another path can end
            // or replace this transfer meanwhile. Once it is lost, no reject is sent and the state
            // is left to whoever took over.
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)
            if (address.isFailure || SystemClock.elapsedRealtime() >= offer.deadlineMillis) {
                // Only a busy link maps to a busy answer. Any other failure, or a join that
                // finished after the deadline, counts as a timeout.
                val code = if (address.exceptionOrNull()?.message == "high_speed_connection_busy") {
                    "transfer_busy"
                } else {
                    "join_timeout"
                }
                sendIncomingControl(offer, recvReject(transferId, code))
                return@withContext failActiveTransfer(transferId, code, operationGeneration)
            }

            val fileServer = FileRecvServer(
                context = applicationContext,
                transferId = transferId,
                expectedFiles = offer.expectedFiles,
                expectedSenderAddress = offer.sourceAddress,
                notifyEvent = { event -> handleReceiveEvent(transferId, operationGeneration, event) },
            )
            startedServer = fileServer
            val port = fileServer.start()
            operationContext.ensureActive()
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)
            // A port of zero or less means the server did not start.
            if (port <= 0) {
                sendIncomingControl(offer, recvReject(transferId, "server_start_failed"))
                return@withContext failActiveTransfer(transferId, "server_start_failed", operationGeneration)
            }
            // The server becomes the active one only if this operation still owns the transfer.
            // Otherwise the finally block stops it.
            val ownsServer = synchronized(stateLock) {
                if (!ownsIncomingTransfer(transferId, operationGeneration)) return@synchronized false
                receiveServer = fileServer
                activeChannel = highSpeedLink.currentChannel()
                true
            }
            if (!ownsServer) return@withContext Result.success(Unit)
            if (SystemClock.elapsedRealtime() >= offer.deadlineMillis) {
                sendIncomingControl(offer, recvReject(transferId, "join_timeout"))
                return@withContext failActiveTransfer(transferId, "join_timeout", operationGeneration)
            }
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return@withContext Result.success(Unit)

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
            // Running is shown only once the sender has been told where to connect. An undelivered
            // message fails the transfer instead.
            if (delivered) {
                synchronized(stateLock) {
                    if (ownsIncomingTransfer(transferId, operationGeneration)) {
                        mutableTransferState.value = TransferState.Running(
                            transferId = transferId,
                            direction = TransferDirection.RECEIVE,
                            channel = activeChannel,
                            displayName = offer.files.firstOrNull()?.name.orEmpty(),
                            currentFileBytes = 0L,
                            totalBytes = offer.files.fold(0L) { sum, file -> sum + file.sizeBytes },
                        )
                    }
                }
                Result.success(Unit)
            } else {
                failActiveTransfer(transferId, "control_link_unavailable", operationGeneration)
            }
        } catch (error: CancellationException) {
            // The sender is told only while this operation still owns the transfer. The
            // cancellation is rethrown afterwards so it keeps propagating.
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

    private companion object {
        const val TAG = "AirPushTransfer"
        const val PROTOCOL_VERSION = 1
        const val APKLINK_RECV_READY = "recv_ready"
        const val APKLINK_RECV_CANCEL = "recv_cancel"
    }
}
