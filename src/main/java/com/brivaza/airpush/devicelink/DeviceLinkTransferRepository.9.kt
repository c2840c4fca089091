package com.brivaza.airpush.devicelink

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferFile
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

internal class DeviceLinkTransferRepository(
    context: Context,
    private val sessionCoordinator: SessionCoordinator,
) : TransferRepository {
    private val contentResolver: ContentResolver = context.contentResolver
    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)
    private val stateLock = Any()
    private var receiveServer: FileRecvServer? = null
    private var activeTransferId: String? = null
    private var activeTransferGeneration = 0L
    private var activeDirection: TransferDirection? = null
    private var activeChannel = TransferChannel.UNKNOWN
    private var activeIncomingOwnerGeneration: Long? = null
    private var activeIncomingSender: ((JSONObject) -> Boolean)? = null
    private var isConnectionChangePending = false
    private var operationCancellation = AtomicBoolean(false)
    private var landedFileCount = 0
    private var landedBytes = 0L
    private var receivedFiles: List<TransferFile> = emptyList()
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()

    /**
     * Buffers the whole file in memory for the classic Bluetooth fallback. Cancellation is checked
     * before each 16 KiB read, so a cancel stops the copy after at most one more chunk.
     */
    private fun readClassicFallbackBytes(
        uri: Uri,
        cancelled: AtomicBoolean,
    ): ByteArray {
        val input = contentResolver.openInputStream(uri) ?: error("file_unavailable")
        return input.use {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (!cancelled.get()) {
                val read = it.read(buffer)
                if (read < 0) return output.toByteArray()
                total += read
                // The limit is checked before the write, so no more than CLASSIC_MAX_FILE_BYTES
                // (2,097,152 bytes) is ever buffered. A file of 2,097,153 bytes fails on its last
                // read.
                require(total <= CLASSIC_MAX_FILE_BYTES) { "bluetooth_file_too_large" }
                output.write(buffer, 0, read)
            }
            // Reached only when the loop exits because of cancellation. End of stream returns
            // earlier.
            error("cancelled")
        }
    }

    /**
     * Outside Preparing and Running there is no known total, so this gives 0.
     */
    private fun currentReceiveTotalBytes(): Long =
        when (val state = mutableTransferState.value) {
            is TransferState.Preparing -> state.totalBytes
            is TransferState.Running -> state.totalBytes
            else -> 0L
        }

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
            // A stale or already-finished transfer is ignored quietly rather than reported as an
            // error.
            return Result.success(Unit)
        }
        Log.i(
            "AirPushTransfer",
            "event=transfer_finish trace_id=$transferId direction=${direction.name.lowercase()} " +
                "channel=${channel.name.lowercase()}",
        )
        return Result.success(Unit)
    }

    private fun failActiveTransfer(
        transferId: String,
        errorCode: String,
        operationGeneration: Long? = null,
    ): Result<Unit> {
        // The direction is read before ownership is checked and may be null.
        val direction = synchronized(stateLock) { activeDirection }
        if (!finishOwnedTransfer(
                transferId,
                TransferState.Failed(transferId, direction, errorCode),
                operationGeneration,
            )
        ) {
            // Not owning the transfer is treated as success. A failure result comes back only when
            // this call actually moved the transfer to Failed.
            return Result.success(Unit)
        }
        Log.w(
            "AirPushTransfer",
            "event=transfer_failed trace_id=$transferId reason=$errorCode",
        )
        return failure(errorCode)
    }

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
        // Cancellation always reports success, whether or not this call ended the transfer.
        return Result.success(Unit)
    }

    /**
     * Moves to the terminal state only if the caller still owns the transfer. Returns false and
     * leaves all state untouched otherwise.
     */
    private fun finishOwnedTransfer(
        transferId: String,
        terminalState: TransferState,
        operationGeneration: Long?,
    ): Boolean {
        var serverToStop: FileRecvServer? = null
        synchronized(stateLock) {
            // `&&` binds tighter than `||`. The generation is compared only when one is given.
            // Once cancellation is flagged, only a Cancelled outcome can finish the transfer.
            if (activeTransferId != transferId ||
                operationGeneration != null && activeTransferGeneration != operationGeneration ||
                operationCancellation.get() && terminalState !is TransferState.Cancelled
            ) {
                return false
            }
            serverToStop = receiveServer
            receiveServer = null
            activeTransferId = null
            // Bumping the generation makes late callbacks still holding the old value fail their
            // ownership checks.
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
        // The server is stopped after the lock is released, so stopping it never runs while
        // stateLock is held.
        serverToStop?.stop()
        return true
    }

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

    private fun sendIncomingControl(
        offer: PendingIncomingOffer,
        message: JSONObject,
    ): Boolean {
        // Control messages for an offer whose owner generation is no longer current are dropped
        // and reported as not sent.
        if (!AirPushConnectionService.isOwnerGenerationCurrent(offer.ownerGeneration)) return false
        return offer.sendToOrigin(message)
    }

    private fun sendControl(message: JSONObject): Boolean = AirPushPhoneLinkHolder.send(message)

    private fun failure(errorCode: String): Result<Unit> = Result.failure(IllegalStateException(errorCode))

    private fun recvReject(
        transferId: String,
        reasonCode: String,
    ): JSONObject =
        JSONObject()
            .put("v", 1)
            .put("t", "recv_reject")
            .put("tid", transferId)
            .put("reason", reasonCode)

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

    private data class ConnectionChangeTransfer(
        val transferId: String?,
        val direction: TransferDirection?,
        val server: FileRecvServer?,
        val pendingOfferId: String?,
    )

    data class ResolvedSource(
        val uri: Uri,
        val file: TransferFile,
    )

    private companion object {
        // Upper bound for a payload read into memory for the classic Bluetooth fallback.
        private const val CLASSIC_MAX_FILE_BYTES = 2L * 1024L * 1024L
    }
}
