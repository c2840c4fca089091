package com.brivaza.airpush.devicelink

import android.content.ContentResolver
import android.util.Log
import com.brivaza.airpush.core.model.ClipboardEvent
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class DeviceLinkTransferRepository(
    private val highSpeedLink: DeviceHighSpeedLink,
    private val contentResolver: ContentResolver,
) : TransferRepository {

    private val stateLock = Any()
    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)
    /**
     * tryEmit never suspends. With one spare slot, an event emitted while an earlier one is still
     * buffered for a slow collector is dropped.
     */
    private val mutableClipboardEvents = MutableSharedFlow<ClipboardEvent>(extraBufferCapacity = 1)
    private var activeChannel: TransferChannel? = null

    // Trace id of the clipboard request still waiting for its reply; guarded by stateLock.
    private var pendingClipboardTraceId: String? = null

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
        val wifiSession = shareTarget?.let { highSpeedLink.captureShareSession(it) }
        if (shareTarget != null && wifiSession == null) {
            return failure("wifi_not_ready")
        }
        if (!highSpeedLink.isReady()) {
            return Result.failure(IllegalStateException("wifi_not_ready"))
        }
        // A negative size means the size is unknown. This path needs a known total for the upload
        // and its progress.
        if (resolvedSource.file.sizeBytes < 0L) {
            return Result.failure(IllegalStateException("file_size_unknown"))
        }
        // A missing endpoint is thrown as an exception rather than returned as a Result failure.
        val endpoint = highSpeedLink.captureTransferEndpoint()
            ?: throw CarHotspotClient.TransferTlsException()
        // A route that differs from the one the share session captured means the link changed
        // under this share, so the send is abandoned as cancelled.
        if (wifiSession != null && endpoint.route != wifiSession.route) {
            return failure("cancelled")
        }
        if (!highSpeedLink.ping(endpoint)) {
            return Result.failure(IllegalStateException("wifi_health_failed"))
        }
        // The ping can take time, so the share session is checked again before any state is
        // changed.
        if (wifiSession != null && !highSpeedLink.isShareSessionCurrent(wifiSession)) {
            return failure("cancelled")
        }
        if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
            return failure("cancelled")
        }
        // The stream is opened only after every early return that could otherwise leave it
        // unclosed.
        val input = contentResolver.openInputStream(resolvedSource.uri)
            ?: return Result.failure(IllegalStateException("file_unavailable"))
        val channel = highSpeedLink.currentChannel()
        // Ownership is checked again under the lock so that a cancel landing between the earlier
        // check and here cannot be overwritten by a Running state. The stream is closed here
        // because it never reaches the use block below.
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
                fileName = resolvedSource.file.name,
                transferredBytes = 0L,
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
                        // A superseded or cancelled transfer must not publish progress over the
                        // state of whichever transfer now owns it, so the check and the write
                        // share the lock.
                        if (ownsOutgoingTransfer(transferId, operationGeneration, cancellation) &&
                            isShareOwnerCurrent(shareTarget)
                        ) {
                            mutableTransferState.value = TransferState.Running(
                                transferId = transferId,
                                direction = TransferDirection.SEND,
                                channel = channel,
                                fileName = resolvedSource.file.name,
                                transferredBytes = completedBytes,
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
        // Ownership is checked before the upload result, so a cancel reports as cancelled even
        // when the upload also failed.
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

    private suspend fun sendOverClassicBluetooth(
        transferId: String,
        operationGeneration: Long,
        cancellation: AtomicBoolean,
        resolvedSource: ResolvedSource,
        shareTarget: ShareTarget?,
    ): Result<Unit> {
        if (!isShareAllowed(shareTarget, shouldRequireControl = true)) {
            return failure("cancelled")
        }
        val bytes = readClassicFallbackBytes(resolvedSource.uri, cancellation)
        // Reading the bytes can take time, so share permission is checked again afterwards.
        if (!isShareAllowed(shareTarget, shouldRequireControl = true)) {
            return failure("cancelled")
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
                fileName = resolvedSource.file.name,
                transferredBytes = 0L,
                totalBytes = bytes.size.toLong(),
            )
        }

        // onAccepted and the rejected-send path can both try to resume. Checking isActive keeps it
        // to a single resume, since a second resume would throw.
        val isSent = suspendCancellableCoroutine<Boolean> { continuation ->
            if (!ownsOutgoingTransfer(transferId, operationGeneration, cancellation)) {
                continuation.resume(false)
                return@suspendCancellableCoroutine
            }
            val isAccepted = AirPushDeviceLink.sendClassicFile(
                fileName = resolvedSource.file.name,
                bytes = bytes,
                onAccepted = { accepted: Boolean ->
                    if (continuation.isActive) {
                        continuation.resume(accepted)
                    }
                },
                shareTarget = shareTarget,
            )
            // A send that is not accepted may never call onAccepted, so it resumes with false here
            // unless the callback already resumed.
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
        // The size recorded is the number of bytes actually read, not the size reported by the
        // source.
        return completeActiveTransfer(
            transferId = transferId,
            direction = TransferDirection.SEND,
            channel = TransferChannel.BLUETOOTH_CLASSIC,
            files = listOf(resolvedSource.file.copy(sizeBytes = bytes.size.toLong())),
            operationGeneration = operationGeneration,
        )
    }

    private fun handleClipboardValue(message: JSONObject) {
        // The pending trace id is read and cleared in one locked step, so each request matches at
        // most one reply. Any later reply is treated as unsolicited.
        val traceId = synchronized(stateLock) {
            val pendingTraceId = pendingClipboardTraceId
            pendingClipboardTraceId = null
            pendingTraceId
        }
        if (traceId == null) {
            Log.w("AirPushTransfer", "event=clipboard_response_ignored reason=unsolicited")
            return
        }
        val error = message.optString("error")
        if (error.isNotBlank()) {
            Log.w("AirPushTransfer", "event=clipboard_request_failed trace_id=$traceId reason=$error")
            mutableClipboardEvents.tryEmit(ClipboardEvent.Failure(error, traceId))
            return
        }
        val text = message.optString("text")
        // The limit is counted in UTF-8 bytes, not characters. For example, 20000 two-byte
        // characters make 40000 bytes and are rejected.
        if (text.toByteArray(Charsets.UTF_8).size > 32768) {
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

    private companion object
}
