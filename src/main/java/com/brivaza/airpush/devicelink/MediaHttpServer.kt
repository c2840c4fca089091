/*
 * Serves content-URI media over TLS-wrapped HTTP, only to clients with private IPv4 addresses,
 * with each registered item reachable at /media/<token>. start lazily opens a single listener on a
 * free port, starts an accept thread for it, and stores the URI under a fresh random token; the
 * returned Session gives the caller the port, token and certificate fingerprint. Each accepted
 * connection runs on its own daemon thread, which parses one request, looks the token up in the
 * shared map, streams the whole file or one byte range, and closes. stop clears every token and
 * closes the listener and the tracked sockets under serverLock, so accept loops of older listeners
 * drop late connections.
 */
package com.brivaza.airpush.devicelink

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.brivaza.airpush.devicelink.cast.CastTls
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class MediaHttpServer(private val context: Context) {
    data class Session(
        val port: Int,
        val token: String,
        val tlsFingerprintSha256: String,
    )

    private data class MediaEntry(val uri: Uri, val mime: String)
    private data class Request(val method: String, val path: String, val rangeHeader: String?)

    /**
     * Keyed by session token. Client threads read it while start, unregister and stop write it,
     * hence the concurrent map.
     */
    private val entries = ConcurrentHashMap<String, MediaEntry>()
    @Volatile private var server: ServerSocket? = null
    @Volatile private var running = false
    private val serverLock = Any()
    /**
     * HashSet is not thread-safe, so every add, remove, snapshot and clear happens inside
     * synchronized(serverLock).
     */
    private val activeSockets = HashSet<Socket>()

    /**
     * Each call registers a new token, even for a URI already served. Earlier tokens stay valid
     * until unregister or stop. Returns null if the listener cannot be created or any step throws.
     */
    fun start(mediaUri: Uri, mediaMime: String?): Session? {
        return try {
            ensureListening()
            val activeServer = server ?: return null
            val port = activeServer.localPort
            val token = createSessionToken()
            val mime = mediaMime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            entries[token] = MediaEntry(mediaUri, mime)
            val tls = CastTls.ensureMediaMaterials()
            Session(
                port = port,
                token = token,
                tlsFingerprintSha256 = tls.fingerprintSha256,
            )
        } catch (error: Exception) {
            Log.w(TAG, "event=media_server_start_failed reason=${error.javaClass.simpleName}")
            null
        }
    }

    /**
     * Uses the cached fingerprint when there is one, otherwise tries to create the TLS materials,
     * and yields null if that fails.
     */
    fun tlsFingerprint(): String? = CastTls.mediaFingerprint() ?: runCatching {
        CastTls.ensureMediaMaterials().fingerprintSha256
    }.getOrNull()

    fun unregister(token: String?) { if (!token.isNullOrBlank()) entries.remove(token) }

    /**
     * State is snapshotted under the lock but closed outside it. Closing the listener makes accept
     * throw, ending acceptLoop quietly because running is already false. Closing client sockets
     * aborts their blocked reads and writes.
     */
    fun stop() {
        val activeServer: ServerSocket?
        val sockets: List<Socket>
        synchronized(serverLock) {
            running = false
            entries.clear()
            activeServer = server
            server = null
            sockets = activeSockets.toList()
            activeSockets.clear()
        }
        runCatching { activeServer?.close() }.onFailure {
            Log.w(TAG, "event=media_listener_close_failed reason=${it.javaClass.simpleName}")
        }
        sockets.forEach { socket ->
            runCatching { socket.close() }.onFailure {
                Log.w(TAG, "event=media_socket_close_failed reason=${it.javaClass.simpleName}")
            }
        }
    }

    /**
     * Reuses the current listener while it is open. Port 0 lets the OS pick a free port, which
     * start reads back from localPort.
     */
    private fun ensureListening() {
        if (running && server?.isClosed == false) return
        val tls = CastTls.ensureMediaMaterials()
        val created = tls.serverSocketFactory.createServerSocket(0)
        server = created
        running = true
        thread(isDaemon = true, name = "airpush-media-https") { acceptLoop(created) }
        Log.i(TAG, "event=media_server_started tls=true port=${created.localPort}")
    }

    private fun acceptLoop(activeServer: ServerSocket) {
        while (running && !activeServer.isClosed) {
            // Any accept failure ends this loop. The warning is logged only if the server is still
            // meant to be running, so a close from stop is silent.
            val socket = try { activeServer.accept() } catch (error: Exception) {
                if (running) Log.w(TAG, "event=media_accept_failed reason=${error.javaClass.simpleName}")
                return
            }
            // Only track sockets accepted by the listener that is still current
            val accepted = synchronized(serverLock) {
                if (running && server === activeServer && !activeServer.isClosed) activeSockets.add(socket)
                else false
            }
            if (!accepted) {
                runCatching { socket.close() }
                continue
            }
            thread(isDaemon = true, name = "airpush-media-client") {
                try {
                    handle(socket)
                } catch (error: Exception) {
                    Log.w(TAG, "event=media_request_failed reason=${error.javaClass.simpleName}")
                } finally {
                    // Removing the socket in finally keeps the set from holding sockets that have
                    // already finished.
                    synchronized(serverLock) { activeSockets.remove(socket) }
                    runCatching { socket.close() }
                }
            }
        }
    }

    private fun handle(socket: Socket) {
        socket.use { client ->
            client.soTimeout = SOCKET_TIMEOUT_MS
            val output = client.getOutputStream()
            val sourceAddress = client.inetAddress?.hostAddress.orEmpty()
            // Serve only clients on private IPv4 networks
            if (!PrivacyNetworkPolicy.isPrivateIpv4Address(sourceAddress)) {
                writeStatus(output, "403 Forbidden")
                return
            }
            val request = readRequest(client.getInputStream()) ?: return writeStatus(output, "400 Bad Request")
            if (request.method != "GET" && request.method != "HEAD") {
                return writeStatus(output, "405 Method Not Allowed")
            }
            // For example, "/media/abc" gives "abc", while "/media/a/b" is rejected because of the
            // remaining slash.
            val token = request.path.removePrefix("/media/").takeIf { it.isNotBlank() && !it.contains('/') }
            val entry = token?.let(entries::get) ?: return writeStatus(output, "404 Not Found")
            val fd = runCatching { context.contentResolver.openFileDescriptor(entry.uri, "r") }.getOrNull()
                ?: return writeStatus(output, "404 Not Found")
            fd.use { descriptor ->
                val total = descriptor.statSize.takeIf { it > 0L } ?: return writeStatus(output, "500 No Size")
                val range = parseRange(request.rangeHeader, total)
                val start = range.first
                val end = range.second
                // For example, with total 1000 and "bytes=200-", start is 200, end is 999 and
                // length is 800, sent as "Content-Range: bytes 200-999/1000".
                val length = end - start + 1
                // Any Range header gives a 206, even a malformed one, which parseRange turns into
                // the whole file.
                val partial = request.rangeHeader != null
                val headers = buildString {
                    append(if (partial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
                    if (partial) append("Content-Range: bytes $start-$end/$total\r\n")
                    append("Content-Type: ${entry.mime}\r\n")
                    append("Content-Length: $length\r\n")
                    append("Accept-Ranges: bytes\r\n")
                    append("Connection: close\r\n\r\n")
                }
                output.write(headers.toByteArray(Charsets.US_ASCII))
                if (request.method != "HEAD") streamRange(FileInputStream(descriptor.fileDescriptor), output, start, length)
                output.flush()
            }
        }
    }

    /**
     * Reads the request line and then headers up to the blank line, keeping only Range. If Range
     * appears more than once, the last one wins. Returns null on end of stream before the blank
     * line, on a malformed request line, or on more than 64 headers.
     */
    private fun readRequest(input: InputStream): Request? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/")) return null
        var range: String? = null
        var headerCount = 0
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            if (++headerCount > MAX_HEADERS) return null
            if (line.startsWith("Range:", ignoreCase = true)) range = line.substringAfter(':').trim()
        }
        return Request(parts[0].uppercase(), parts[1], range)
    }

    /**
     * With total 1000: "bytes=-5000" gives 0-999, "bytes=900-2000" gives 900-999, and
     * "bytes=5000-" clamps to 999-999. A multi-range value such as "0-1,5-9" fails to parse its
     * end, so it runs from 0 to 999.
     */
    private fun parseRange(header: String?, total: Long): Pair<Long, Long> {
        if (header == null) return 0L to total - 1L
        val value = header.substringAfter("bytes=", "").trim()
        val dash = value.indexOf('-')
        if (dash < 0) return 0L to total - 1L
        val rawStart = value.substring(0, dash).trim()
        val rawEnd = value.substring(dash + 1).trim()
        // "bytes=-N" asks for the last N bytes
        if (rawStart.isEmpty()) {
            // A suffix that is not numeric falls back to the whole file.
            val lastBytes = rawEnd.toLongOrNull() ?: total
            val start = (total - lastBytes).coerceAtLeast(0L)
            return start to total - 1L
        }
        val start = rawStart.toLongOrNull()?.coerceIn(0L, total - 1L) ?: 0L
        val end = rawEnd.toLongOrNull()?.coerceIn(start, total - 1L) ?: total - 1L
        return start to end
    }

    /**
     * Seeks through the channel, then copies at most one buffer per read. It stops early at end of
     * file, so a file that shrank sends fewer bytes than Content-Length announced.
     */
    private fun streamRange(input: FileInputStream, output: OutputStream, start: Long, length: Long) {
        input.use { source ->
            source.channel.position(start)
            var remaining = length
            val buffer = ByteArray(BUFFER_SIZE)
            while (remaining > 0L) {
                val read = source.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                if (read < 0) break
                output.write(buffer, 0, read)
                remaining -= read
            }
        }
    }

    private fun writeStatus(output: OutputStream, status: String) {
        // Write errors are ignored because the client may already have disconnected.
        runCatching {
            output.write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
            output.flush()
        }
    }

    /**
     * Maps each byte to one char, drops a CR anywhere in the line, and ends at LF. Returns a
     * partial line at end of stream, and null at end of stream with nothing read or once the line
     * passes 8192 chars.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val value = input.read()
            if (value < 0) return if (line.isEmpty()) null else line.toString()
            if (value == '\n'.code) return line.toString()
            if (value != '\r'.code) {
                line.append(value.toChar())
                if (line.length > MAX_LINE_LENGTH) return null
            }
        }
    }

    private fun createSessionToken(): String {
        val bytes = ByteArray(TOKEN_BYTES)
        SecureRandom().nextBytes(bytes)
        // 24 bytes encode to 32 URL-safe characters with no padding or '/', so the token fits in
        // one path segment.
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    companion object {
        private const val TAG = "AirPushMediaHttp"
        private const val BUFFER_SIZE = 256 * 1024
        private const val MAX_HEADERS = 64
        private const val MAX_LINE_LENGTH = 8192
        private const val SOCKET_TIMEOUT_MS = 10_000
        private const val TOKEN_BYTES = 24
    }
}
