/*
 * Receives an expected set of files over TLS and stores each one in MediaStore, reporting progress
 * and outcome through onEvent. start() opens a listener on a system-assigned port and hands each
 * accepted socket to its own thread. Each thread screens the peer address, completes the TLS
 * handshake and parses one request. A POST to /recv is matched against the expected list and
 * copied into a pending MediaStore item, which is published only once the full body has arrived.
 * serverLock guards the listener, fingerprint and socket set, so stop() can close them from any
 * thread while connections are still running.
 */
package com.brivaza.airpush.devicelink

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.brivaza.airpush.devicelink.cast.CastTls
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.EOFException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

// 接收侧：在本机监听 TLS 连接，按 POST /recv 接收预期的文件。
class FileRecvServer(
    private val context: Context,
    private val expectedTransferId: String,
    expectedFiles: List<ExpectedFile>,
    private val expectedSourceAddress: String?,
    private val onEvent: (Event) -> Unit
) {
    /**
     * One file the sender is allowed to deliver; index is its key, and name, size and mime must
     * match the request headers.
     */
    data class ExpectedFile(
        val index: Int,
        val name: String,
        val size: Long,
        val mime: String
    )
    sealed class Event {
        /**
         * Sent at most once per 512 KiB copied, plus once when the file completes; received and
         * total are byte counts.
         */
        data class Progress(val index: Int, val name: String, val received: Long, val total: Long) : Event()
        /**
         * Sent once per accepted upload; uri is null and ok is false whenever the item was not
         * published and read back.
         */
        data class Landed(
            val index: Int,
            val name: String,
            val uri: Uri?,
            val ok: Boolean,
            val mime: String,
            val size: Long
        ) : Event()
    }

    companion object {
        private const val TAG = "AirPushRecvHttp"
        private const val BUFFER_BYTES = 256 * 1024
        private const val PROGRESS_BYTES = 512 * 1024L
        private const val SOCKET_TIMEOUT_MS = 30_000
        private const val TLS_HANDSHAKE_TIMEOUT_MS = 10_000
        private val MAX_HEADER_LINE_LENGTH = 8 * 1024
        private val MAX_HEADER_COUNT = 32
        private val MAX_ACTIVE_CONNECTIONS = 8
    }

    /**
     * The init block rejects duplicate indexes, so this map has exactly one entry per expected
     * file.
     */
    private val expectedByIndex = expectedFiles.associateBy { it.index }
    /**
     * Concurrent set that claims an index before copying, so two connections sending the same
     * index cannot both write it.
     */
    private val receivedIndexes = ConcurrentHashMap.newKeySet<Int>()
    private val serverLock = Any()
    /**
     * Sockets currently being served, guarded by serverLock; stop() closes them to abort transfers
     * in progress.
     */
    private val activeSockets = HashSet<Socket>()

    @Volatile private var server: ServerSocket? = null
    @Volatile private var running = false
    /**
     * Guarded by serverLock and cleared by stop(), so tlsFingerprint() returns null while no
     * listener is running.
     */
    private var activeFingerprint: String? = null

    init {
        require(expectedTransferId.isNotBlank())
        require(expectedFiles.isNotEmpty() && expectedByIndex.size == expectedFiles.size)
    }

    // 绑定 0 表示由系统分配本次会话端口；启动失败时返回 -1。
    fun start(): Int {
        // Closes any earlier listener first, so only one session is live and old threads fail
        // their isServerCurrent checks.
        stop()
        return try {
            val materials = CastTls.createTransferMaterials()
            val serverSocket = materials.serverSocketFactory.createServerSocket(0)
            synchronized(serverLock) {
                server = serverSocket
                activeFingerprint = materials.fingerprintSha256
                running = true
            }
            thread(isDaemon = true, name = "airpush-recv-http") { acceptLoop(serverSocket) }
            serverSocket.localPort
        } catch (error: Exception) {
            stop()
            Log.w(TAG, "event=server_start_failed reason=${error.javaClass.simpleName}")
            -1
        }
    }

    /**
     * Null before start(), after stop() and after a failed start().
     */
    fun tlsFingerprint(): String? = synchronized(serverLock) { activeFingerprint }

    fun stop() {
        // Detaches state under the lock and closes outside it, so a slow close never blocks accept
        // or connection threads.
        val (listenerToClose, socketsToClose) = synchronized(serverLock) {
            running = false
            val closingServer = server
            server = null
            activeFingerprint = null
            val closingSockets = activeSockets.toList()
            activeSockets.clear()
            closingServer to closingSockets
        }
        runCatching { listenerToClose?.close() }
            .onFailure { Log.w(TAG, "event=receive_listener_close_failed reason=${it.javaClass.simpleName}") }
        socketsToClose.forEach { socket ->
            runCatching { socket.close() }
                .onFailure { Log.w(TAG, "event=receive_socket_close_failed reason=${it.javaClass.simpleName}") }
        }
    }

    /**
     * Checked by every connection at each stage; a listener replaced by a later start() counts as
     * stale even if still open.
     */
    private fun isServerCurrent(expectedServer: ServerSocket): Boolean {
        return running && server === expectedServer && !expectedServer.isClosed
    }

    private fun acceptLoop(expectedServer: ServerSocket) {
        while (running && !expectedServer.isClosed) {
            // Closing the listener in stop() makes accept() throw, which ends the loop.
            val socket = try { expectedServer.accept() } catch (_: Exception) { break }
            val accepted = synchronized(serverLock) {
                // Refuses the socket when the session is stale or eight connections are already
                // active; refused sockets are closed at once.
                if (!isServerCurrent(expectedServer) ||
                    activeSockets.size >= MAX_ACTIVE_CONNECTIONS ||
                    !activeSockets.add(socket)
                ) return@synchronized false
                true
            }
            if (!accepted) {
                runCatching { socket.close() }
                continue
            }
            thread(isDaemon = true, name = "airpush-receive-client") {
                try { handle(socket, expectedServer) } catch (error: Exception) {
                    Log.w(TAG, "event=connection_failed reason=${error.javaClass.simpleName}")
                } finally {
                    // Removing under the lock keeps the active count correct so new connections
                    // are admitted again.
                    synchronized(serverLock) { activeSockets.remove(socket) }
                    runCatching { socket.close() }
                }
            }
        }
    }

    private fun handle(socket: Socket, expectedServer: ServerSocket) {
        socket.use { s ->
            if (!isServerCurrent(expectedServer)) return
            s.soTimeout = SOCKET_TIMEOUT_MS
            val peerAddress = normalizedAddress(s.inetAddress?.hostAddress.orEmpty())
            val expectedAddress = expectedSourceAddress?.let(::normalizedAddress)
            // The address check runs before the handshake, so peers that are not private IPv4, or
            // not the expected source, never reach TLS.
            if (!PrivacyNetworkPolicy.isPrivateIpv4Address(peerAddress) ||
                (expectedAddress != null && peerAddress != expectedAddress)
            ) return
            // The handshake gets a shorter 10 second limit; reads afterwards get 30 seconds each.
            s.soTimeout = TLS_HANDSHAKE_TIMEOUT_MS
            (s as SSLSocket).startHandshake()
            // Rechecked because stop() may have run while the handshake was in progress.
            if (!isServerCurrent(expectedServer)) return
            s.soTimeout = SOCKET_TIMEOUT_MS
            val output = s.getOutputStream()
            val input = s.getInputStream()
            // Only one request is handled per connection; socket.use closes it afterwards,
            // matching the Connection: close reply.
            val request = readHeaders(input) ?: return
            when {
                request.method == "GET" && request.path == "/ping" -> writeStatus(output, "200 OK")
                request.method == "POST" && request.path == "/recv" ->
                    receiveFile(request, input, output, expectedServer)
                else -> writeStatus(output, "404 Not Found")
            }
        }
    }

    private fun receiveFile(
        request: Request,
        input: InputStream,
        output: OutputStream,
        expectedServer: ServerSocket
    ) {
        if (!isServerCurrent(expectedServer)) throw InterruptedIOException("receive_cancelled")
        // The transfer id is checked first, so a wrong id gets 403 before any file lookup.
        if (request.header("X-Transfer-Id") != expectedTransferId) {
            writeStatus(output, "403 Forbidden")
            return
        }
        val index = request.index
        val expected = index?.let { expectedByIndex[it] }
        if (index == null || expected == null) {
            writeStatus(output, "409 Conflict")
            return
        }
        val name = request.header("X-Filename")?.let(::decodeHeader)
        val size = request.header("Content-Length")?.toLongOrNull()
        val requestedMime = request.header("X-Mime").orEmpty()
        // Content-Length must equal the expected size exactly; MIME is compared case-insensitively
        // and skipped when either side is blank, e.g. expected image/jpeg accepts IMAGE/JPEG or no
        // X-Mime at all.
        val identityMatches = name == expected.name &&
            size == expected.size &&
            (expected.mime.isBlank() || requestedMime.isBlank() || expected.mime.equals(requestedMime, ignoreCase = true))
        if (!identityMatches) {
            writeStatus(output, "409 Conflict")
            return
        }
        // Atomic claim of the index; a second upload of a file already claimed or received gets
        // 409.
        if (!receivedIndexes.add(index)) {
            writeStatus(output, "409 Conflict")
            return
        }

        // Preference is the expected MIME, then the sender's, then a guess from the file
        // extension.
        val mime = expected.mime.ifBlank { requestedMime.ifBlank { guessMime(expected.name) } }
        val uri = createItem(expected.name, mime)
        if (uri == null) {
            // Releasing the claim lets the sender retry this index after a failed insert.
            receivedIndexes.remove(index)
            onEvent(Event.Landed(index, expected.name, null, false, mime, expected.size))
            writeStatus(output, "500 Sink Error")
            return
        }
        var copied = false
        try {
            context.contentResolver.openOutputStream(uri)?.use { out ->
                copyExact(input, out, expected.size, { isServerCurrent(expectedServer) }) { read ->
                    onEvent(Event.Progress(index, expected.name, read, expected.size))
                }
            } ?: throw IllegalStateException("sink_unavailable")
            // Rechecked after the copy so a stop() during the final write still counts as a
            // failure.
            if (!isServerCurrent(expectedServer)) throw InterruptedIOException("receive_cancelled")
            copied = true
        } catch (error: Exception) {
            Log.w(TAG, "event=file_receive_failed reason=${error.javaClass.simpleName}")
            // On any copy failure the claim is released; finalizeItem below then deletes the
            // pending item because copied is false.
            receivedIndexes.remove(index)
        }
        val finalized = finalizeItem(uri, copied && isServerCurrent(expectedServer))
        // Success needs the pending flag cleared and the item opened for reading through the
        // content resolver.
        val readable = finalized && isServerCurrent(expectedServer) && isReadable(uri)
        // When copied is false the item was already deleted by finalizeItem, so only
        // copied-but-unpublished items are removed here.
        if (!readable && copied) {
            runCatching { context.contentResolver.delete(uri, null, null) }
            receivedIndexes.remove(index)
        }
        // 只有已发布且能读回的 URI 才报告接收成功。
        onEvent(Event.Landed(index, expected.name, if (readable) uri else null, readable, mime, expected.size))
        writeStatus(output, if (readable) "200 OK" else "500 Write Error")
    }

    private fun createItem(name: String, mime: String): Uri? {
        // MIME prefix picks the collection; anything other than image, video or audio, such as
        // application/pdf, goes to Downloads/AirPush.
        val (collection, relativePath) = when {
            mime.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to
                "${Environment.DIRECTORY_PICTURES}/AirPush"
            mime.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to
                "${Environment.DIRECTORY_MOVIES}/AirPush"
            mime.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to
                "${Environment.DIRECTORY_MUSIC}/AirPush"
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to
                "${Environment.DIRECTORY_DOWNLOADS}/AirPush"
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // The item stays pending, hidden from other apps, until finalizeItem clears the flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // Insert failures are turned into null, which receiveFile reports as a sink error.
        return runCatching { context.contentResolver.insert(collection, values) }.getOrNull()
    }

    /**
     * With finalize false the pending item is deleted; otherwise success means the update touched
     * at least one row.
     */
    private fun finalizeItem(uri: Uri, finalize: Boolean): Boolean {
        if (!finalize) {
            runCatching { context.contentResolver.delete(uri, null, null) }
            return false
        }
        return runCatching {
            context.contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null
            ) > 0
        }.getOrDefault(false)
    }

    /**
     * True when openInputStream returns a stream and reading its first byte does not throw.
     */
    private fun isReadable(uri: Uri): Boolean = runCatching {
        context.contentResolver.openInputStream(uri)?.use { stream -> stream.read() } != null
    }.getOrDefault(false)

    private inline fun copyExact(
        input: InputStream,
        output: OutputStream,
        total: Long,
        isActive: () -> Boolean,
        progress: (Long) -> Unit
    ) {
        val buffer = ByteArray(BUFFER_BYTES)
        var remaining = total
        var copied = 0L
        var lastReported = 0L
        // Reads exactly total bytes and never more, leaving nothing of the body unread.
        while (remaining > 0) {
            // Cancellation is checked before and after each blocking read, so a stop() is noticed
            // without writing a further chunk.
            if (!isActive()) throw InterruptedIOException("receive_cancelled")
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) throw EOFException("unexpected_end_of_stream")
            if (!isActive()) throw InterruptedIOException("receive_cancelled")
            output.write(buffer, 0, read)
            remaining -= read
            copied += read
            // For 1,300,000 bytes with full 256 KiB reads, progress fires at 524,288, 1,048,576
            // and, when remaining hits zero, 1,300,000.
            if (copied - lastReported >= PROGRESS_BYTES || remaining == 0L) {
                lastReported = copied
                progress(copied)
            }
        }
        output.flush()
    }

    private fun readHeaders(input: InputStream): Request? {
        // The request line must have at least a method and a path; the protocol version is
        // ignored.
        val requestParts = readLine(input)?.split(' ') ?: return null
        if (requestParts.size < 2) return null
        val headers = HashMap<String, String>()
        // Duplicate header names overwrite and do not add to the count; a 33rd distinct name ends
        // the loop and is rejected below.
        while (headers.size <= MAX_HEADER_COUNT) {
            val line = readLine(input) ?: return null
            // A blank line ends the header block; the body follows directly in the same stream.
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            if (separator <= 0) return null
            // Names are lowercased so Request.header lookups ignore case.
            headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] =
                line.substring(separator + 1).trim()
        }
        if (headers.size > MAX_HEADER_COUNT) return null
        return Request(requestParts[0].uppercase(Locale.ROOT), requestParts[1], headers)
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            // Gives up once more than 8192 characters have accumulated without a newline.
            if (line.length > MAX_HEADER_LINE_LENGTH) return null
            val value = input.read()
            // End of stream returns a partial line if one was read, and null only when nothing
            // was.
            if (value < 0) return if (line.isEmpty()) null else line.toString()
            if (value == '\n'.code) return line.toString()
            // Carriage returns are dropped, so both CRLF and bare LF endings work; each byte
            // becomes one char.
            if (value != '\r'.code) line.append(value.toChar())
        }
    }

    private fun writeStatus(output: OutputStream, status: String) {
        // Write errors are swallowed because the peer may already have closed the connection.
        runCatching {
            output.write(
                ("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .toByteArray(Charsets.US_ASCII)
            )
            output.flush()
        }
    }

    private class Request(
        val method: String,
        val path: String,
        private val headers: Map<String, String>
    ) {
        fun header(name: String): String? = headers[name.lowercase(Locale.ROOT)]
        /**
         * Null when the header is absent or not an integer, which receiveFile answers with 409.
         */
        val index: Int? get() = header("X-File-Index")?.toIntOrNull()
    }

    private fun normalizedAddress(value: String): String =
        if (value.startsWith("::ffff:")) value.substringAfterLast(':') else value

    /**
     * Returns an empty string when the value is not valid URL encoding.
     */
    private fun decodeHeader(value: String): String =
        runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault("")

    /**
     * Used only when both the expected and requested MIME are blank; a name with no dot maps to
     * application/octet-stream.
     */
    private fun guessMime(name: String): String =
        when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "aac" -> "audio/aac"
            "wav" -> "audio/wav"
            "flac" -> "audio/flac"
            "pdf" -> "application/pdf"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
}
