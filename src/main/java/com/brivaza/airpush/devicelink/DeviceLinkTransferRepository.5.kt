package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class DeviceLinkTransferRepository(
    private val highSpeedLink: DeviceHighSpeedLink,
    private val sessionCoordinator: SessionCoordinator,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {
    /**
     * Guards the active transfer fields, the pending offer and the generation counter.
     */
    private val stateLock = Any()
    private var operationCancellation: AtomicBoolean? = null
    private var activeTransferId: String? = null
    private var activeDirection: TransferDirection? = null
    private var activeChannel: TransferChannel? = null
    private var pendingIncomingOffer: PendingIncomingOffer? = null
    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)

    // Generation of the active transfer; sends compare it to detect changes made outside stateLock.
    private var activeTransferGeneration: Long = 0
    private var isConnectionChangePending: Boolean = false

    private suspend fun sendContentUri(source: TransferSource.ContentUri, shareTarget: ShareTarget): Result<Unit> =
        withContext(ioDispatcher) {
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // Captured before resolveSource so a send, cancel or connection change that lands
            // during resolution is caught by the generation checks below.
            val requestedGeneration = synchronized(stateLock) { activeTransferGeneration }
            val resolved = resolveSource(source)
                ?: return@withContext Result.failure(IllegalArgumentException("file_unavailable"))
            // Re-checked because resolveSource may be slow and sharing can be revoked meanwhile.
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // Hex of System.nanoTime, used as both the session key and the log trace id.
            val transferId = "send-${System.nanoTime().toString(16)}"
            synchronized(stateLock) {
                // A pending connection change, a changed generation or an unanswered incoming
                // offer all reject the send before a session slot is taken.
                if (isConnectionChangePending || activeTransferGeneration != requestedGeneration) {
                    return@withContext Result.failure(IllegalStateException("transfer_busy"))
                }
                if (pendingIncomingOffer != null) return@withContext Result.failure(IllegalStateException("transfer_busy"))
            }
            // Claimed outside stateLock, so the state is checked again below and the slot is
            // released if it changed.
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
                // Bumping the generation invalidates every generation captured earlier, so any
                // other send still preparing fails its own check.
                activeTransferGeneration += 1
                // Fail and cancel calls pass this value so they only touch this operation's state.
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
                        resolved.file.sizeBytes in 0L..2_097_152L
                val hasWifiRoute = highSpeedLink.isReady()
                // Only this case skips ensureReady and goes straight to the send attempts.
                val classicOverride = canUseClassic && !hasWifiRoute
                if (!classicOverride) {
                    val preparation = highSpeedLink.ensureReady(30_000L, shareTarget)
                    // Propagate a busy high-speed connection as transfer_busy instead of masking
                    // it as a generic Wifi/TLS failure during route preparation.
                    if (preparation.exceptionOrNull()?.message == "high_speed_connection_busy") {
                        return@withContext failActiveTransfer(transferId, "transfer_busy", operationGeneration)
                    }
                    // With no Wifi route before preparation, a failure here is not terminal and
                    // the Wifi attempt below still runs.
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
                val wifiResult = trySendOverWifi(
                    transferId, operationGeneration, cancellation, resolved, shareTarget,
                )
                if (wifiResult.isSuccess) return@withContext wifiResult
                val wifiError = wifiResult.exceptionOrNull()?.message ?: "wifi_upload_failed"
                // Ownership is re-checked because the Wifi attempt also ran outside stateLock.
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

    private companion object {
        private const val TAG = "AirPushTransfer"
    }
}
