/*
 * Sends one user feedback message to a fixed HTTPS endpoint and reports the result as one of a
 * small set of outcomes. `submit` trims and checks its inputs, gets an access token from `AuthApi`
 * and builds a UTF-8 JSON body. It then calls `post`, which checks the URL, sends the body with a
 * fresh idempotency key and returns the status and a size-capped body, or null on any failure.
 * `submit` maps the status to an `Outcome`, and for 200 or 201 it also requires `validSuccess` to
 * confirm the response envelope. No state is kept between calls.
 */
package com.brivaza.airpush.phone.cloud

import android.content.Context
import com.brivaza.airpush.phone.account.AuthApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object CanonicalFeedbackClient {
    enum class Outcome {
        SUBMITTED,
        AUTH_REQUIRED,
        FORBIDDEN,
        NOT_ROUTED,
        RATE_LIMITED,
        RETRYABLE,
        INVALID,
    }

    data class Result(val outcome: Outcome)

    private const val CANONICAL_BASE = "https://api.feedback.example"
    private const val CANONICAL_HOST = "api.feedback.example"
    private const val PATH = "/api/v2/support/feedback"
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val MAX_RESPONSE_BYTES = 128 * 1024

    private data class Response(
        val status: Int,
        val body: ByteArray,
    )

    fun submit(
        context: Context,
        deviceId: String,
        text: String,
        contact: String,
    ): Result {
        val normalizedDeviceId = deviceId.trim()
        val normalizedText = text.trim()
        val normalizedContact = contact.trim()
        /**
         * Lengths are counted in code points, so a surrogate pair counts once. For example, 4000
         * emoji pass even though the string length is 8000. The device id is trimmed before
         * `validDeviceId` runs, so its own padding check always passes here.
         */
        if (!validDeviceId(normalizedDeviceId) ||
            normalizedText.isEmpty() ||
            normalizedText.codePointCount(0, normalizedText.length) > 4000 ||
            normalizedContact.codePointCount(0, normalizedContact.length) > 120
        ) {
            return Result(Outcome.INVALID)
        }

        /**
         * A token that is empty or only whitespace returns `AUTH_REQUIRED` before any network call
         * is made.
         */
        val token = AuthApi.validAccess(context).trim()
        if (token.isEmpty()) return Result(Outcome.AUTH_REQUIRED)

        val body = JSONObject()
            .put("device_id", normalizedDeviceId)
            .put("text", normalizedText)
            .put("contact", normalizedContact)
            .toString()
            .toByteArray(Charsets.UTF_8)
        /**
         * Each `submit` call makes a new key, so a caller that retries by calling `submit` again
         * sends a different key.
         */
        val idempotencyKey = UUID.randomUUID().toString()
        /**
         * Null covers a rejected endpoint, any I/O error and an oversized response, and all of
         * these are reported as `RETRYABLE`.
         */
        val response = post(body, token, idempotencyKey)
            ?: return Result(Outcome.RETRYABLE)
        /**
         * Other 2xx codes such as 204 and all 3xx codes fall to `else` and become `INVALID`; 500
         * and above become `RETRYABLE`.
         */
        return when (response.status) {
            200, 201 ->
                if (validSuccess(response.body, normalizedDeviceId)) {
                    Result(Outcome.SUBMITTED)
                } else {
                    Result(Outcome.INVALID)
                }
            401 -> Result(Outcome.AUTH_REQUIRED)
            403 -> Result(Outcome.FORBIDDEN)
            404, 405 -> Result(Outcome.NOT_ROUTED)
            429 -> Result(Outcome.RATE_LIMITED)
            else -> if (response.status >= 500) Result(Outcome.RETRYABLE) else Result(Outcome.INVALID)
        }
    }

    private fun post(body: ByteArray, token: String, idempotencyKey: String): Response? {
        val endpoint = try {
            URL("$CANONICAL_BASE$PATH")
        } catch (_: Throwable) {
            return null
        }
        // The parsed URL must match the constants exactly: https, the fixed host, the default port
        // or 443, and no user info, query or fragment.
        val exactEndpoint = endpoint.protocol == "https" &&
            endpoint.host == CANONICAL_HOST &&
            (endpoint.port == -1 || endpoint.port == 443) &&
            endpoint.userInfo == null &&
            endpoint.query == null &&
            endpoint.ref == null &&
            endpoint.path == PATH
        if (!exactEndpoint) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                // Redirects are not followed, so a 3xx reply reaches `submit` as its own status
                // code.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Idempotency-Key", idempotencyKey)
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // `contentLengthLong` is -1 when the server sends no length, so this check passes and
            // `readLimited` enforces the cap instead.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES.toLong()) {
                return null
            }
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // `errorStream` can be null, and then the body is an empty array.
            val response = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            Response(status, response)
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun validSuccess(body: ByteArray, deviceId: String): Boolean {
        val envelope = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (_: Throwable) {
            return false
        }
        val data = envelope.optJSONObject("data") ?: return false
        // `success` must be the Boolean `true`, so the string "true" fails. A missing
        // `feedback_id` defaults to 0 and fails. For `replayed`, only its presence is checked.
        return envelope.opt("success") == true &&
            data.optLong("feedback_id", 0) > 0 &&
            data.optString("device_id") == deviceId &&
            data.optString("created_at").isNotBlank() &&
            data.has("replayed") &&
            envelope.optString("request_id").isNotBlank() &&
            envelope.optString("timestamp").isNotBlank()
    }

    /**
     * The id is rejected if it is blank, has surrounding whitespace, is over 64 UTF-8 bytes, or
     * contains '/', '+', '#' or any ISO control character.
     */
    private fun validDeviceId(value: String): Boolean {
        if (value.isBlank() ||
            value != value.trim() ||
            value.toByteArray(Charsets.UTF_8).size > 64
        ) {
            return false
        }
        return value.none { character ->
            character == '/' ||
                character == '+' ||
                character == '#' ||
                character == '\u0000' ||
                Character.isISOControl(character)
        }
    }

    private fun readLimited(input: InputStream, maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // With maximum 131072, a body of exactly 131072 bytes is accepted, but one more byte
            // throws on the chunk that crosses the limit.
            if (output.size() + count > maximum) error("response too large")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
