package com.brivaza.airpush.devicelink

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.brivaza.airpush.core.model.ReceivedFile
import com.brivaza.airpush.core.model.TransferChannel
import com.brivaza.airpush.core.model.TransferDirection
import com.brivaza.airpush.core.model.TransferFile
import com.brivaza.airpush.core.model.TransferSource
import com.brivaza.airpush.core.model.TransferState
import com.brivaza.airpush.domain.TransferRepository
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DeviceLinkTransferRepository(
    context: Context,
    repoScope: CoroutineScope,
    private val sessionCoordinator: SessionCoordinator,
    private val receivedFileRepository: ReceivedFileRepository
) : TransferRepository {

    private val contentResolver: ContentResolver = context.contentResolver
    internal val stateLock = Any()
    private val receivedRecordScope = CoroutineScope(repoScope.coroutineContext + SupervisorJob())

    private val mutableTransferState = MutableStateFlow<TransferState>(TransferState.Idle)
    private var pendingIncomingOffer: PendingIncomingOffer? = null
    private var activeDirection: TransferDirection? = null
    private var activeChannel: TransferChannel? = null
    private var activeTransferId: String? = null
    private var activeTransferGeneration = 0L
    private var landedFileCount = 0
    private var landedBytes = 0L
    private var landedReceivedFiles: List<ReceivedFile> = emptyList()
    private var receivedFiles: List<TransferFile> = emptyList()
    private var isConnectionChangePending = false

    private fun handleIncomingOffer(
        offer: JSONObject,
        receivedAtElapsedMillis: Long,
        ownerGeneration: Long,
        reply: ((JSONObject) -> Boolean)?
    ) {
        // Offers that arrive after the owning connection generation changed are dropped silently.
        if (reply == null || !AirPushConnectionService.isOwnerGenerationCurrent(ownerGeneration)) {
            return
        }
        val tid = offer.optString("tid")
        if (tid.isBlank()) {
            return
        }
        synchronized(stateLock) {
            // Duplicate offers for a pending or active tid get no reply at all, not even a
            // rejection.
            if (tid == pendingIncomingOffer?.transferId || tid == activeTransferId) return
        }
        val goip = offer.optString("goip")
        // Without goip a fixed default address is used; it still has to pass the private IPv4
        // check below.
        val sourceAddress = if (goip.isBlank()) "192.168.49.1" else goip
        // A missing recv_tls_v reads as 0, so only offers that declare version 1 go further.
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
        // The busy reply is sent outside the lock.
        if (!accepted) {
            reply(recvReject(tid, "transfer_busy"))
            return
        }
        Log.i("AirPushTransfer", "event=transfer_offer trace_id=$tid direction=receive count=${files.size}")
    }

    private fun handleReceiveEvent(transferId: String, operationGeneration: Long, event: FileRecvServer.Event) {
        synchronized(stateLock) {
            if (!ownsIncomingTransfer(transferId, operationGeneration)) return
            when (event) {
                is FileRecvServer.Event.Progress -> {
                    val total = currentReceiveTotalBytes()
                    mutableTransferState.value = TransferState.Running(
                        transferId = transferId,
                        direction = TransferDirection.RECEIVE,
                        channel = activeChannel,
                        fileName = event.name,
                        bytesTransferred = (landedBytes + event.received).coerceAtMost(total),
                        totalBytes = total
                    )
                }
                is FileRecvServer.Event.Landed -> {
                    // Counts every landing, including failed ones; only successful ones with a URI
                    // add bytes and records.
                    landedFileCount += 1
                    val uri = event.uri
                    if (event.ok && uri != null) {
                        landedBytes += event.size
                        receivedFiles = receivedFiles + TransferFile(event.name, event.mime, event.size)
                        landedReceivedFiles = landedReceivedFiles + ReceivedFile(
                            id = UUID.randomUUID().toString(),
                            transferId = transferId,
                            fileName = event.name,
                            contentUri = uri.toString(),
                            mimeType = event.mime,
                            sizeBytes = event.size,
                            createdAtEpochMillis = System.currentTimeMillis()
                        )
                    }
                }
            }
        }
    }

    private fun handleIncomingDone(done: JSONObject) {
        val tid = done.optString("tid")
        val completion = synchronized(stateLock) {
            // Done messages for another tid, another generation or a send transfer are ignored.
            if (tid.isBlank() || tid != activeTransferId || !ownsIncomingTransfer(tid, activeTransferGeneration) || activeDirection != TransferDirection.RECEIVE) return
            val landed = landedReceivedFiles
            val files = receivedFiles
            val channel = activeChannel
            // Cleared under the lock so a repeated done message finds an empty list and saves the
            // records only once.
            landedReceivedFiles = emptyList()
            Triple(activeTransferGeneration, landed, files to channel)
        }
        // Landed records are stored even when the sender reports failures, so files that did
        // arrive stay listed.
        saveReceivedRecords(tid, completion.second)
        if (done.optInt("failed", 0) > 0) {
            failActiveTransfer(tid, "receive_failed", completion.first)
        } else {
            completeActiveTransfer(tid, TransferDirection.RECEIVE, completion.third.second, completion.third.first, completion.first)
        }
    }

    private fun saveReceivedRecords(transferId: String, records: List<ReceivedFile>) {
        if (records.isEmpty()) return
        receivedRecordScope.launch {
            runCatching {
                receivedFileRepository.saveReceivedFiles(records)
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
                // Rethrown after failing the transfer; the SupervisorJob keeps this failure from
                // cancelling other record saves in the same scope.
                throw throwable
            }
        }
    }

    /** Parses the offered file list; returns null if any entry is invalid or a limit is exceeded. */
    private fun parseIncomingFiles(
        inputFiles: JSONArray?
    ): Pair<List<TransferFile>, List<FileRecvServer.ExpectedFile>>? {
        // Empty lists and lists over 200 entries are rejected.
        if (inputFiles == null || inputFiles.length() !in 1..200) {
            return null
        }
        val files = ArrayList<TransferFile>(inputFiles.length())
        val expectedFiles = ArrayList<FileRecvServer.ExpectedFile>(inputFiles.length())
        var totalBytes = 0L
        for (index in 0 until inputFiles.length()) {
            val entry = inputFiles.optJSONObject(index) ?: return null
            // Falls back to the "filename" key, and size falls back to "length" when "size" is
            // absent.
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
                size !in 0L..4_294_967_296L
            ) {
                return null
            }
            // Written as a subtraction so the running total is never summed past the cap; e.g. 8
            // GiB already offered plus a 3 GiB file gives 8 GiB > 7 GiB and is rejected.
            if (
                totalBytes > 10_737_418_240L - size
            ) {
                return null
            }
            totalBytes += size
            files.add(TransferFile(name, mime, size))
            expectedFiles.add(FileRecvServer.ExpectedFile(index, name, size, mime))
        }
        return files to expectedFiles
    }

    private fun isValidIncomingName(value: String): Boolean {
        // Names with separators, control characters, "." or ".." are rejected, so a name is always
        // a single path element of at most 255 characters.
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
        var displayName: String? = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank)
        var sizeBytes = -1L
        var mimeType = contentResolver.getType(uri).orEmpty()
        // Query failures are ignored; the path-segment name and the descriptor size remain as
        // fallbacks.
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        // A blank DISPLAY_NAME sets the name to null, which drops the path-segment
                        // name and leads to "file" below.
                        displayName = cursor.getString(nameIndex)?.takeIf(String::isNotBlank)
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // Falls back to the descriptor length; the size can still stay -1 if neither source
        // reports one.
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
        // An extension of 1 to 5 letters or digits is kept; otherwise one is taken from the MIME
        // type, e.g. "report" with application/pdf becomes "report.pdf".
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

    private companion object {
        const val RECV_ACCEPT_TIMEOUT_MS = 28_000L
        const val MAX_INCOMING_NAME_LENGTH = 255
    }
}
