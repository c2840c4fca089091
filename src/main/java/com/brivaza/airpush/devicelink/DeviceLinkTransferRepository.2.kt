package com.brivaza.airpush.devicelink

import android.content.Context
import android.os.SystemClock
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

internal class DeviceLinkTransferRepository(
    context: Context,
    private val sessionCoordinator: SessionCoordinator,
    private val highSpeedLink: DeviceHighSpeedLink,
    private val receivedFilesRepository: ReceivedFilesRepository,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {
    /**
     * Holding the application context keeps the repository from retaining the caller's context.
     */
    private val applicationContext = context.applicationContext
    private val contentResolver = applicationContext.contentResolver
    private val stateLock = Any()
    /**
     * SupervisorJob keeps one failing child from cancelling the others in this scope.
     */
    private val receivedRecordScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)
    /**
     * Up to 8 events can wait for slow collectors before emitters must suspend or tryEmit fails.
     */
    private val mutableClipboardEvents = MutableSharedFlow<ClipboardEvent>(extraBufferCapacity = 8)

    // Reacts to control-link state changes and dispatches incoming control messages by type.
    private val linkListener = object : AirPushDeviceLink.Listener {
        override fun onStateChanged(status: String) {
            // Only a connected link clears the pending flag; other state changes leave it as it
            // is.
            if (AirPushDeviceLink.isConnected()) {
                synchronized(stateLock) {
                    isConnectionChangePending = false
                }
            }
        }

        override fun onMessage(message: JSONObject) {
            // optString yields an empty string for a missing "t", so untyped and unknown messages
            // fall through and are ignored.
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

    private var activeTransferId: String? = null
    private var activeDirection: TransferDirection? = null
    private var activeChannel = TransferChannel.UNKNOWN
    private var activeTransferGeneration = 0L
    private var activeIncomingSender: ((JSONObject) -> Boolean)? = null
    private var activeIncomingOwnerGeneration: Long? = null
    private var receiveServer: FileRecvServer? = null
    private var receivedFiles: List<TransferFile> = emptyList()
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()
    private var landedBytes = 0L
    private var landedFileCount = 0
    private var pendingIncomingOffer: PendingIncomingOffer? = null
    private var pendingClipboardTraceId: String? = null
    private var operationCancellation = AtomicBoolean(false)
    private var isConnectionChangePending = false

    override val transferState: StateFlow<TransferState> = mutableTransferState.asStateFlow()
    override val clipboardEvents: SharedFlow<ClipboardEvent> = mutableClipboardEvents.asSharedFlow()

    /**
     * The link is initialized before the listener is attached.
     */
    init {
        AirPushDeviceLink.initialize(applicationContext)
        AirPushDeviceLink.attach(linkListener)
    }

    override fun captureShareTarget(
        expectedTarget: DeviceTarget?,
        shouldRequireControl: Boolean,
    ): ShareTarget? =
        highSpeedLink.captureShareTarget(expectedTarget, shouldRequireControl)

    override fun isShareTargetCurrent(
        target: ShareTarget,
        shouldRequireControl: Boolean,
    ): Boolean =
        highSpeedLink.isShareTargetCurrent(target, shouldRequireControl)

    /**
     * A null target means no target constraint, so the share is allowed.
     */
    private fun isShareAllowed(target: ShareTarget?, shouldRequireControl: Boolean): Boolean =
        target == null || isShareTargetCurrent(target, shouldRequireControl)

    /**
     * A null target means no owner generation to compare, so it counts as current.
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

    override suspend fun sendClipboard(text: String, traceId: String?): Result<Unit> =
        withContext(ioDispatcher) {
            // The limit is in UTF-8 bytes, not characters. 32 * 1024 = 32768 bytes, so 11000
            // characters that each take 3 bytes (33000 bytes) are rejected.
            if (text.toByteArray(Charsets.UTF_8).size > MAX_CLIPBOARD_TEXT_BYTES) {
                return@withContext failure(ERROR_CLIPBOARD_TOO_LARGE)
            }
            // The text is recorded as known before sending and stays recorded even when the send
            // returns false.
            AirPushDeviceLink.setKnownClipboard(text)
            val sent = AirPushDeviceLink.sendClipboard(text, traceId)
            if (sent) {
                Result.success(Unit)
            } else {
                failure(ERROR_CONTROL_LINK_UNAVAILABLE)
            }
        }

    override suspend fun requestClipboard(traceId: String?): Result<Unit> = withContext(ioDispatcher) {
        // The check and the claim share one lock, so of two concurrent callers only one gets past
        // while a request is outstanding. A null traceId leaves the slot empty and does not block
        // later requests.
        synchronized(stateLock) {
            if (pendingClipboardTraceId != null) {
                return@withContext failure(ERROR_CLIPBOARD_REQUEST_BUSY)
            }
            pendingClipboardTraceId = traceId
        }
        val sent = AirPushDeviceLink.sendClipboardRequest(traceId)
        if (sent) Result.success(Unit) else {
            // Releasing the slot on a failed send keeps later requests from failing as busy.
            synchronized(stateLock) { pendingClipboardTraceId = null }
            failure(ERROR_CONTROL_LINK_UNAVAILABLE)
        }
    }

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
        /**
         * 2097152 bytes = 2 MiB.
         */
        const val MAX_BLUETOOTH_FILE_BYTES = 2097152L
        const val MAX_RECEIVE_FILES = 200
        /**
         * 4294967296 bytes = 4 GiB per file.
         */
        const val MAX_RECEIVE_FILE_BYTES = 4294967296L
        /**
         * 10737418240 bytes = 10 GiB across all received files.
         */
        const val MAX_RECEIVE_TOTAL_BYTES = 10737418240L
        const val RECEIVE_OFFER_TIMEOUT_MILLIS = 28000L
        const val RECEIVE_READY_RESERVE_MILLIS = 1000L
        const val SEND_LINK_TIMEOUT_MILLIS = 30000L
    }
}
