package com.brivaza.airpush.devicelink

import android.net.LinkProperties
import android.net.Network
import android.net.Uri
import android.util.Log
import com.brivaza.airpush.devicelink.cast.CastTls
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CarHotspotClient(
    private val routeCheckScope: CoroutineScope,
) {
    class TransferTlsException : IOException("tls_required")

    @Volatile private var network: Network? = null

    @Volatile private var baseUrl: String? = null

    @Volatile private var probedBaseUrl: String? = null

    private val stateLock = Any()

    // Outbound text requests currently owned by this client.
    private val textRequests = HashSet<TransferRequest>()

    @Throws(TransferTlsException::class)
    internal fun sendText(
        text: String,
        endpoint: TransferEndpoint,
        isCancelled: () -> Boolean,
    ): Boolean {
        if (isCancelled() || !isTransferCurrent(endpoint)) return false
        val payload = text.toByteArray(Charsets.UTF_8)
        if (payload.isEmpty()) return false

        var connection: HttpURLConnection? = null
        var request: TransferRequest? = null
        return try {
            connection = openTransferConnection(endpoint, "/text")
            val ownedRequest = TransferRequest(connection, null, "text") { expiredRequest ->
                routeCheckScope.launch { expiredRequest.cancel() }
            }
            request = ownedRequest
            val owned =
                synchronized(stateLock) {
                    isTransferCurrent(endpoint) && !isCancelled() && textRequests.add(ownedRequest)
                }
            if (!owned || isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false
            ownedRequest.startDeadline()

            connection.apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 5_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setFixedLengthStreamingMode(payload.size)
            }
            if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false
            connection.outputStream.use { stream ->
                if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) {
                    throw InterruptedIOException("cancelled")
                }
                writeTransferBytes(stream, payload, 0, payload.size, ownedRequest) {
                    isRequestCancelled(ownedRequest, isCancelled, endpoint)
                }
            }
            if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) return false

            when (connection.responseCode) {
                in 200..299 -> {
                    val response =
                        readLimitedResponse(
                            connection.inputStream,
                            isActive = { !isRequestCancelled(ownedRequest, isCancelled, endpoint) },
                            onProgress = { ownedRequest.recordProgress() },
                        )
                    if (isRequestCancelled(ownedRequest, isCancelled, endpoint)) {
                        return false
                    }
                    JSONObject(response).opt("") == true
                }
                401, 403, 404 -> {
                    throw TransferTlsException()
                }
                else -> {
                    Log.w("AirPushHotspot", "event=wifi_text_rejected status=${connection.responseCode}")
                    false
                }
            }
        } catch (error: SSLException) {
            if (request?.isClosed?.get() == true || isCancelled() || !isTransferCurrent(endpoint)) {
                false
            } else {
                Log.w("AirPushHotspot", "event=wifi_text_failed reason=tls_verification")
                throw TransferTlsException()
            }
        } catch (error: TransferTlsException) {
            throw error
        } catch (error: Exception) {
            Log.w("AirPushHotspot", "event=wifi_text_failed reason=${error.javaClass.simpleName}")
            false
        } finally {
            val requestToRemove = request
            if (requestToRemove != null) {
                synchronized(stateLock) { textRequests.remove(requestToRemove) }
                requestToRemove.cancel()
            } else {
                runCatching { connection?.disconnect() }
            }
        }
    }

    private fun isRequestCancelled(
        request: TransferRequest,
        isCancelled: () -> Boolean,
        endpoint: TransferEndpoint,
    ): Boolean {
        return request.isClosed.get() || isCancelled() || !isTransferCurrent(endpoint)
    }

    private fun writeTransferBytes(
        output: OutputStream,
        bytes: ByteArray,
        offset: Int,
        length: Int,
        request: TransferRequest,
        isCancelled: () -> Boolean,
    ) {
        val end = offset + length
        var cursor = offset
        while (cursor < end) {
            if (isCancelled()) {
                throw InterruptedIOException("cancelled")
            }
            val size = minOf(TRANSFER_BUFFER_BYTES, end - cursor)
            output.write(bytes, cursor, size)
            if (isCancelled()) {
                throw InterruptedIOException("cancelled")
            }
            request.recordProgress()
            cursor += size
        }
    }

    private fun isTransferCurrent(endpoint: TransferEndpoint): Boolean {
        return endpoint.isOwnerCurrent() && readyRoute() == endpoint.route
    }

    private fun openTransferConnection(
        endpoint: TransferEndpoint,
        path: String,
    ): HttpsURLConnection {
        if (
            !isTransferCurrent(endpoint) ||
            PrivacyNetworkPolicy.approvedPrivateHttpsBase(endpoint.baseUrl, 8765) == null ||
            Uri.parse(endpoint.baseUrl).host != endpoint.route.gateway ||
            !Regex("").matches(endpoint.fingerprint) ||
            !Regex("").matches(endpoint.controlToken) ||
            endpoint.route.controlToken != endpoint.controlToken
        ) {
            throw TransferTlsException()
        }
        val url = URL("${endpoint.baseUrl}/transfer/v1$path")
        val opened = endpoint.route.network?.openConnection(url) ?: url.openConnection()
        return (opened as HttpsURLConnection).also { connection ->
            CastTls.applyPinnedHttps(connection, endpoint.fingerprint)
            connection.setRequestProperty("Authorization", "Bearer ${endpoint.controlToken}")
        }
    }

    private fun readyEndpoint(): Pair<Network?, String?> {
        synchronized(stateLock) {
            val readyNetwork = network
            val readyBaseUrl = baseUrl
            if (readyNetwork != null && readyBaseUrl != null) {
                return readyNetwork to readyBaseUrl
            }
            probedBaseUrl?.let { return null to it }
            return null to null
        }
    }

    private fun privateBaseForGateway(gateway: String): String? {
        return PrivacyNetworkPolicy
            .approvedPrivateHttpBase("http://${gateway.trim()}:8098", 8098)
    }

    private fun readLimitedResponse(
        input: java.io.InputStream,
        isActive: () -> Boolean = { true },
        onProgress: () -> Unit = {},
    ): String {
        input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (isActive()) {
                val read = stream.read(buffer)
                if (!isActive()) {
                    throw InterruptedIOException("health_check_cancelled")
                }
                if (read < 0) {
                    return output.toString(Charsets.UTF_8.name())
                }
                if (read > 0) {
                    onProgress()
                }
                if (output.size() + read > 64 * 1024) throw IOException("response_too_large")
                output.write(buffer, 0, read)
            }
            throw InterruptedIOException("health_check_cancelled")
        }
    }

    private fun gatewayOf(props: LinkProperties?): String? =
        props
            ?.routes
            ?.firstOrNull { it.gateway is Inet4Address && it.isDefaultRoute }
            ?.gateway
            ?.hostAddress

    private fun sameIpv4Subnet(
        localIp: String,
        gateway: String,
    ): Boolean {
        val local = localIp.split(*charArrayOf())
        val carrier = gateway.split(*charArrayOf())
        if (local.size != 4 || carrier.size != 4) return false
        return local[0] == carrier[0] && local[1] == carrier[1] && local[2] == carrier[2]
    }

    companion object {
        private const val TRANSFER_BUFFER_BYTES = 16 * 1024
    }
}
