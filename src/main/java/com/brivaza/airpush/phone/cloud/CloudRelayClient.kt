/*
 * Sends two kinds of JSON POST requests to a relay host: a bind confirmation that yields a phone
 * id and token, and a push that forwards a small message. Both public calls first run the host
 * through PrivacyNetworkPolicy, then hand a JSONObject body to the shared post helper. The helper
 * turns a refused URL, transport error, non-2xx status, oversized payload or unparsable reply into
 * null. The public calls return that null as null or false, so neither lets an exception escape.
 * The Bound result carries the phoneId and token fields that boundPush sends.
 */
package com.brivaza.airpush.phone.cloud

import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONObject

/** 轻量 REST 客户端：手机设备绑定与小消息转发。 */
internal object CloudRelayClient {
    const val DEFAULT_HOST = "https://relay.example"

    data class Bound(val phoneId: String, val token: String)

    private const val BIND_PATH = "/api/v1/bind"
    private const val PUSH_PATH = "/api/v1/bound/push"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Both limits are 131072 bytes, applied separately to the encoded request and to the received
     * response.
     */
    private const val MAX_REQUEST_BYTES = 128 * 1024
    private const val MAX_RESPONSE_BYTES = 128 * 1024

    fun bindConfirm(
        host: String,
        car: String,
        code: String,
        phoneName: String,
    ): Bound? {
        val base = PrivacyNetworkPolicy.approvedAirPushBase(host) ?: return null
        val body =
            JSONObject()
                .put("car_device_id", car)
                .put("code", code)
                .put("phone_name", phoneName)
        val resp = post(base, BIND_PATH, body) ?: return null
        if (!resp.optBoolean("ok", false)) return null
        // A missing or whitespace-only field reads as blank, so the whole bind counts as failed
        // rather than returning a partial Bound.
        val phoneId = resp.optString("phone_id").ifBlank { return null }
        val token = resp.optString("token").ifBlank { return null }
        return Bound(phoneId, token)
    }

    fun boundPush(
        host: String,
        car: String,
        phoneId: String,
        token: String,
        kind: String,
        content: String,
    ): Boolean {
        val base = PrivacyNetworkPolicy.approvedAirPushBase(host) ?: return false
        val body =
            JSONObject()
                .put("car_device_id", car)
                .put("phone_id", phoneId)
                .put("token", token)
                .put("kind", kind)
                .put("content", content)
        // A null response and a reply without a true "ok" both give false.
        return post(base, PUSH_PATH, body)?.optBoolean("ok", false) ?: false
    }

    private fun post(base: String, path: String, body: JSONObject): JSONObject? {
        // Only the two endpoint constants are accepted, so the helper cannot be pointed at any
        // other path on the approved base.
        if (path != BIND_PATH && path != PUSH_PATH) return null
        val url = PrivacyNetworkPolicy.approvedAirPushUrl("$base$path") ?: return null
        val requestBody = body.toString().toByteArray(Charsets.UTF_8)
        if (requestBody.size > MAX_REQUEST_BYTES) return null
        var connection: HttpURLConnection? = null
        return try {
            connection =
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    // With redirects off, a 3xx reply fails the 2xx check below and yields null.
                    instanceFollowRedirects = false
                    useCaches = false
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Fixed-length streaming sends exactly requestBody.size bytes as the declared
                    // length, which is why the size is measured before connecting.
                    setFixedLengthStreamingMode(requestBody.size)
                }
            connection.outputStream.use { it.write(requestBody) }
            if (connection.responseCode !in 200..299) return null
            val declaredLength = connection.contentLengthLong
            // contentLengthLong is -1 when the server sends no length, so that case passes here
            // and only readLimited bounds it.
            if (declaredLength > MAX_RESPONSE_BYTES) return null
            val responseBytes = connection.inputStream.use { input -> input.readLimited(MAX_RESPONSE_BYTES) }
            JSONObject(String(responseBytes, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun InputStream.readLimited(maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // The check runs before each write. With a 131072 limit, 131000 buffered bytes plus a
            // 4096-byte read gives 135096 and throws. A stream of exactly 131072 bytes is
            // accepted.
            if (output.size() + count > maximumBytes) throw IllegalStateException("response_too_large")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
