package com.brivaza.airpush.devicelink

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// The upload path streams a file to the hotspot peer with cancellation checks, and can raise
// TransferTlsException. Members used here and declared elsewhere in this class:
//   private fun writeTransferBytes(output: OutputStream, bytes: ByteArray, offset: Int, length: Int, request: TransferRequest, isCancelled: () -> Boolean)
//   private fun isTransferCurrent(endpoint: TransferEndpoint): Boolean
//   private fun openTransferConnection(endpoint: TransferEndpoint, path: String): HttpsURLConnection
//   private fun readLimitedResponse(input: InputStream, isActive: () -> Boolean, onProgress: () -> Unit): String
//   class TransferEndpoint
//   class TransferRequest
class CarHotspotClient private constructor(
    private val context: Context,
    private val transportHost: String,
    private val staticIpAddress: String,
    private val staticPrefixLength: Int,
    private val transportRole: ConnectRole,
    @Volatile private var host: String = transportHost,
    @Volatile private var pairingWorkflowId: String = "",
    private val onStatus: (String) -> Unit = {}
) {
    private val routeCheckScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateLock = Any()
    private val uploadRequests = HashSet<TransferRequest>()

    @Throws(TransferTlsException::class)
    internal fun upload(
        name: String,
        size: Long,
        input: InputStream,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
        endpoint: TransferEndpoint
    ): Boolean {
        if (size < 0L) {
            onStatus(context.getString(R.string.hotspot_size_unknown))
            return false
        }
        if (!isTransferCurrent(endpoint) || isCancelled()) return false
        var connection: HttpsURLConnection? = null
        var request: TransferRequest? = null
        try {
            connection = openTransferConnection(endpoint, "/upload")
            val managedRequest = TransferRequest(connection, input, "upload") { expiredRequest ->
                routeCheckScope.launch { expiredRequest.cancel() }
            }
            request = managedRequest
            // Re-check currency and cancellation under the lock so no request is registered after
            // a concurrent cancel sweep; a failed add (duplicate request) is also treated as not
            // owned.
            val ownedRequest = synchronized(stateLock) {
                isTransferCurrent(endpoint) && !isCancelled() && uploadRequests.add(managedRequest)
            }
            if (!ownedRequest) {
                managedRequest.cancel()
                return false
            }
            fun requestCancelled(): Boolean {
                return request?.isClosed?.get() == true || isCancelled() || !isTransferCurrent(endpoint)
            }
            if (requestCancelled()) return false
            val activeRequest = request ?: return false
            activeRequest.startDeadline()
            connection.requestMethod = "POST"
            // A redirect returns a 3xx status and ends as a rejected upload.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("X-Filename", URLEncoder.encode(name, "UTF-8"))
            // Fixed-length mode needs the exact byte count, which is why a negative size is
            // rejected earlier.
            connection.setFixedLengthStreamingMode(size)
            connection.outputStream.use { output ->
                val buffer = ByteArray(256 * 1024)
                var sent = 0L
                onProgress(0, size)
                while (true) {
                    if (requestCancelled()) throw InterruptedIOException("cancelled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked again after the read, which can block, so no bytes are written once
                    // cancelled.
                    if (requestCancelled()) throw InterruptedIOException("cancelled")
                    writeTransferBytes(
                        output,
                        buffer,
                        0,
                        read,
                        activeRequest
                    ) { requestCancelled() }
                    sent += read
                    // Progress stops once cancelled, so it never advances after a cancel.
                    if (!requestCancelled()) onProgress(sent, size)
                }
            }
            if (requestCancelled()) return false
            return when (val responseCode = connection.responseCode) {
                // 401, 403 and 404 are reported as TransferTlsException, the same signal as a TLS
                // verification failure.
                403, 401, 404 -> throw TransferTlsException()
                !in 200..299 -> {
                    Log.w("AirPushHotspot", "event=wifi_upload_rejected status=$responseCode")
                    false
                }
                else -> {
                    val response = readLimitedResponse(connection.inputStream, { !requestCancelled() }) {
                        activeRequest.touchInputActivity()
                    }
                    // Only a JSON boolean true counts as success; a string "true" does not.
                    !requestCancelled() && JSONObject(response).opt("ok") == true
                }
            }
        } catch (error: SSLException) {
            // An SSLException after the request was closed, cancelled or superseded counts as a
            // cancellation, not a TLS failure.
            val cancellationConfirmed = request?.isClosed?.get() == true
            if (!cancellationConfirmed && !isCancelled() && isTransferCurrent(endpoint)) {
                Log.w("AirPushHotspot", "event=wifi_upload_failed reason=tls_verification")
                throw TransferTlsException()
            }
            return false
        } catch (error: TransferTlsException) {
            // Rethrown here so the generic catch below cannot turn it into a plain false.
            throw error
        } catch (error: Exception) {
            Log.w("AirPushHotspot", "event=wifi_upload_failed reason=${error.javaClass.simpleName}")
            return false
        } finally {
            // When a request was registered, deregister it and cancel it; the connection is
            // disconnected directly only when no request was created.
            request?.let {
                synchronized(stateLock) { uploadRequests.remove(it) }
                it.cancel()
            } ?: runCatching { connection?.disconnect() }
        }
    }

    class TransferTlsException : IOException("tls_required")

    companion object
}
