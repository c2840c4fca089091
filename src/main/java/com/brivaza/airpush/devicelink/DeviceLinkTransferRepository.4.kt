package com.brivaza.airpush.devicelink

import android.os.SystemClock
import android.util.Log
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferFile
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeviceLinkTransferRepository(
    private val sessionCoordinator: SessionCoordinator,
    private val highSpeedLink: DeviceHighSpeedLink,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {
    internal val stateLock = Any()
    private var operationCancellation = AtomicBoolean(false)

    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)

    private var activeTransferId: String? = null
    private var activeTransferGeneration: Long = 0L
    private var activeDirection: TransferDirection? = null
    private var activeIncomingOwnerGeneration: Long? = null
    private var activeIncomingSender: ((JSONObject) -> Boolean)? = null
    private var activeChannel: TransferChannel? = null
    private var receiveServer: FileRecvServer? = null
    private var pendingIncomingOffer: PendingIncomingOffer? = null
    internal var pendingClipboardTraceId: String? = null
    private var receivedFiles: List<TransferFile> = emptyList()
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()
    private var landedFileCount: Int = 0
    private var landedBytes: Long = 0L
    private var isConnectionChangePending: Boolean = false

    private fun ownsIncomingTransfer(
        transferId: String,
        operationGeneration: Long,
    ): Boolean = synchronized(stateLock) {
        // Ownership needs every check to pass. A null owner generation fails the last comparison,
        // so a receive with no recorded owner is never owned.
        activeTransferId == transferId &&
            activeTransferGeneration == operationGeneration &&
            activeDirection == TransferDirection.RECEIVE &&
            !operationCancellation.get() &&
            activeIncomingOwnerGeneration?.let { generation ->
                AirPushConnectionService.isOwnerGenerationCurrent(generation)
            } == true
    }

    override suspend fun rejectIncoming(
        transferId: String,
        reasonCode: String,
    ): Result<Unit> {
        // The offer is taken and cleared under the lock, so only one of two concurrent calls for
        // the same offer proceeds. The other gets incoming_offer_not_found.
        val pending = synchronized(stateLock) {
            val offer = pendingIncomingOffer
            if (offer == null || offer.transferId != transferId) {
                return failure("incoming_offer_not_found")
            }
            pendingIncomingOffer = null
            // Only the awaiting-acceptance state is reset, so a state set by other work is left as
            // it is.
            if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                mutableTransferState.value = TransferState.Idle
            }
            offer
        }
        // The reject is sent after the lock is released. The offer is already cleared even if this
        // send fails.
        if (sendIncomingControl(pending, recvReject(transferId = transferId, reasonCode = reasonCode))) {
            return Result.success(Unit)
        }
        return failure("control_link_unavailable")
    }

    override suspend fun cancel(transferId: String): Result<Unit> = withContext(ioDispatcher) {
        val operation = synchronized(stateLock) {
            if (activeTransferId != transferId) {
                return@withContext failure("transfer_not_active")
            }
            // The flag is set before the lock is released, so ownsIncomingTransfer reports false
            // at once for the running operation.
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
        if (direction == TransferDirection.SEND) {
            highSpeedLink.cancelUploads()
        }
        if (direction == TransferDirection.RECEIVE && sender != null) {
            sender(JSONObject()
                .put("v", 1)
                .put("t", "recv_cancel")
                .put("tid", transferId))
        }
        // Local teardown runs even when the peer notice was skipped or the sender was null. Its
        // result becomes the result of cancel.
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
                // Bumping the generation makes stale any work that captured the old value.
                // ownsIncomingTransfer and cancel's second lookup both compare against it.
                activeTransferGeneration += 1L
                activeDirection = null
                activeIncomingOwnerGeneration = null
                activeIncomingSender = null
                activeChannel = TransferChannel.UNKNOWN
                receivedFiles = emptyList()
                landedReceivedFiles = emptyList()
                landedFileCount = 0
                landedBytes = 0L
                // With no active transfer the published state is not set to Cancelled. Only an
                // awaiting-acceptance state falls back to Idle.
                if (oldTransfer.transferId != null) {
                    sessionCoordinator.finishTransfer(oldTransfer.transferId)
                    mutableTransferState.value = TransferState.Cancelled(
                        transferId = oldTransfer.transferId,
                        direction = oldTransfer.direction ?: TransferDirection.SEND,
                        reasonCode = "cancelled",
                    )
                } else if (mutableTransferState.value is TransferState.AwaitingAcceptance) {
                    mutableTransferState.value = TransferState.Idle
                }
                oldTransfer
            }
            // The finally block stops the old receive server even when cancelling uploads throws.
            try {
                highSpeedLink.cancelUploads()
            } finally {
                old.server?.stop()
            }
            // Notify the peer over the old connection only while the deadline allows it.
            if (SystemClock.elapsedRealtime() < deadlineElapsedMillis && sendToOldConnection != null) {
                val message = when {
                    // An active receive takes precedence. A pending offer is rejected only when no
                    // receive was active.
                    old.direction == TransferDirection.RECEIVE && old.transferId != null ->
                        JSONObject()
                            .put("v", 1)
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

    override suspend fun resumePendingIncoming(): Result<Unit> {
        // The snapshot is consumed here, so a stale one is dropped rather than retried. With no
        // snapshot there is nothing to resume, and the call succeeds.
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
}
