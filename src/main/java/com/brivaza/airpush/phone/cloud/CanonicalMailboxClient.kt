/*
 * Sends a text or link item addressed to a device as one HTTPS POST to a fixed mailbox endpoint,
 * and maps the HTTP result to a SendOutcome. send checks the input, gets a bearer token from
 * AuthApi, and hashes the device id, kind and content into a digest. That digest indexes an
 * idempotency key kept in private SharedPreferences, so repeated sends of the same item reuse one
 * Idempotency-Key. postOnce makes a single attempt and returns null on any failure. The stored key
 * is cleared for every outcome except RETRYABLE, and keyLock serializes all access to the key
 * store.
 */
package com.brivaza.airpush.phone.cloud

import android.content.Context
import com.brivaza.airpush.phone.account.AuthApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object CanonicalMailboxClient {
    /**
     * Only RETRYABLE keeps the pending idempotency key; every other outcome clears it.
     */
    enum class SendOutcome {
        SENT,
        NOT_ROUTED,
        AUTH_REQUIRED,
        FORBIDDEN,
        RETRYABLE,
        INVALID
    }

    private const val CANONICAL_HOST = "mailbox.example"
    private const val SEND_PATH = "/api/v2/transfer/mailbox/messages"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val MAX_TEXT_BYTES = 64 * 1024
    private const val MAX_LINK_BYTES = 4096
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    private const val IDEMPOTENCY_PREF = "canonical_mailbox_idempotency"
    private const val IDEMPOTENCY_PREFIX = "request_"
    /**
     * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
     */
    private const val IDEMPOTENCY_TTL_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Guards the read-modify-write on the idempotency preferences, which both
     * pendingIdempotencyKey and clearPendingIdempotencyKey touch.
     */
    private val keyLock = Any()

    fun send(
        context: Context,
        deviceId: String,
        kind: String,
        content: String,
    ): SendOutcome {
        // Rejected input returns before any token lookup, key storage or network use.
        if (!validInput(deviceId, kind, content)) return SendOutcome.INVALID
        val token = AuthApi.validAccess(context).trim()
        if (token.isEmpty()) return SendOutcome.AUTH_REQUIRED

        val requestBody = JSONObject()
            .put("device_id", deviceId)
            .put("kind", kind)
            .put("content", content)
            .toString()
        val requestDigest = requestDigest(deviceId, kind, content)
        // A null key means the preference commit failed, so nothing is posted.
        val idempotencyKey = pendingIdempotencyKey(context, requestDigest) ?: return SendOutcome.RETRYABLE
        // Retry once when the first attempt fails outright or hits a server error.
        val response = postOnce(requestBody, token, idempotencyKey)
            ?.takeIf { it.status < 500 }
            ?: postOnce(requestBody, token, idempotencyKey)

        // A null status means both postOnce calls failed, for example a network error, an
        // oversized body or a rejected URL. If the first attempt gets 503 and the retry gets 404,
        // the result is NOT_ROUTED.
        val outcome = when (response?.status) {
            200, 201 -> {
                val root = response.body.parseJsonObject()
                // A 2xx response counts as SENT only if the body parses with success true and a
                // non-blank data.message_id. For example, {"success":true,"data":{}} gives
                // INVALID.
                if (root?.optBoolean("success") == true &&
                    !root.optJSONObject("data")?.optString("message_id").isNullOrBlank()
                ) {
                    SendOutcome.SENT
                } else {
                    SendOutcome.INVALID
                }
            }
            404, 405 -> SendOutcome.NOT_ROUTED
            401 -> SendOutcome.AUTH_REQUIRED
            403 -> SendOutcome.FORBIDDEN
            429 -> SendOutcome.RETRYABLE
            null -> SendOutcome.RETRYABLE
            in 500..Int.MAX_VALUE -> SendOutcome.RETRYABLE
            else -> SendOutcome.INVALID
        }
        // Keeping the key on RETRYABLE makes a later call with the same item send the same
        // Idempotency-Key.
        if (outcome != SendOutcome.RETRYABLE) {
            clearPendingIdempotencyKey(context, requestDigest)
        }
        return outcome
    }

    private fun postOnce(requestBody: String, token: String, idempotencyKey: String): Response? {
        // The URL is built from constants and then re-checked: https, exact host, default port,
        // and no user info, query or fragment. A failed check returns null, which send treats as
        // RETRYABLE.
        val target = runCatching { URL("https://$CANONICAL_HOST$SEND_PATH") }.getOrNull()
            ?.takeIf {
                it.protocol == "https" &&
                    it.host == CANONICAL_HOST &&
                    (it.port == -1 || it.port == 443) &&
                    it.userInfo == null &&
                    it.query == null &&
                    it.ref == null
            } ?: return null
        var connection: HttpURLConnection? = null
        return try {
            val payload = requestBody.toByteArray(Charsets.UTF_8)
            val opened = (target.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                // Redirects are not followed, so a 3xx status reaches the else branch in send and
                // becomes INVALID.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Idempotency-Key", idempotencyKey)
                // The fixed length is the UTF-8 byte count of the payload, not its character
                // count.
                setFixedLengthStreamingMode(payload.size)
            }
            connection = opened
            opened.outputStream.use { it.write(payload) }
            val status = opened.responseCode
            // errorStream can be null; an empty body is used then.
            val raw = (if (status in 200..299) opened.inputStream else opened.errorStream)
                ?.use { it.readLimited(MAX_RESPONSE_BYTES) }
                ?: ByteArray(0)
            Response(status, raw)
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun validInput(targetDeviceId: String, kind: String, content: String): Boolean {
        if (targetDeviceId.isBlank() || targetDeviceId.length > 255 ||
            targetDeviceId.any { it == '/' || it == '+' || it == '#' || it == '\u0000' }
        ) {
            return false
        }
        // The limits count UTF-8 bytes. For example, 30,000 three-byte characters make 90,000
        // bytes, which is over MAX_TEXT_BYTES (65,536).
        val bytes = content.toByteArray(Charsets.UTF_8).size
        return when (kind) {
            "text" -> bytes in 1..MAX_TEXT_BYTES
            "link" -> bytes in 1..MAX_LINK_BYTES && runCatching {
                // The trimmed text must parse as an http or https URI with a host and no user
                // info, and any parse exception yields false. The request body still carries the
                // untrimmed content.
                val uri = URI(content.trim())
                (uri.scheme == "http" || uri.scheme == "https") &&
                    uri.host != null &&
                    uri.userInfo == null
            }.getOrDefault(false)
            else -> false
        }
    }

    private fun ByteArray.parseJsonObject(): JSONObject? =
        runCatching { if (isEmpty()) null else JSONObject(String(this, Charsets.UTF_8)) }.getOrNull()

    private fun InputStream.readLimited(maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // The check runs before writing, so the output never exceeds the maximum; the first
            // read that would pass the limit throws instead.
            check(output.size() + read <= maximum) { "response too large" }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private data class Response(val status: Int, val body: ByteArray)

    private fun requestDigest(targetDeviceId: String, kind: String, content: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(targetDeviceId.toByteArray(Charsets.UTF_8))
        /**
         * Zero separators keep the fields apart, so ("ab","c") and ("a","bc") hash different byte
         * sequences.
         */
        digest.update(0)
        digest.update(kind.toByteArray(Charsets.UTF_8))
        digest.update(0)
        digest.update(content.toByteArray(Charsets.UTF_8))
        /**
         * Produces 64 lowercase hex characters.
         */
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun pendingIdempotencyKey(context: Context, digest: String): String? = synchronized(keyLock) {
        val preferences = context.applicationContext
            .getSharedPreferences(IDEMPOTENCY_PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val edit = preferences.edit()
        // Drop pending keys older than the TTL.
        preferences.all.forEach { (key, value) ->
            val pendingAt = (value as? String)?.substringAfter('|')?.toLongOrNull() ?: 0L
            if (key.startsWith(IDEMPOTENCY_PREFIX) && now - pendingAt > IDEMPOTENCY_TTL_MS) {
                edit.remove(key)
            }
        }
        val storageKey = IDEMPOTENCY_PREFIX + digest
        // A stored key is reused only if it is 16 to 128 characters long; otherwise a new random
        // UUID (36 characters) is made.
        val key = preferences.getString(storageKey, null)
            ?.substringBefore('|')
            ?.takeIf { it.length in 16..128 }
            ?: UUID.randomUUID().toString()
        // commit applies the expiry removals and this entry, stamped with the current time, in one
        // synchronous write. A failed write returns null.
        if (edit.putString(storageKey, "$key|$now").commit()) key else null
    }

    private fun clearPendingIdempotencyKey(context: Context, digest: String) {
        // Removes only this digest's entry and leaves the other pending keys alone.
        synchronized(keyLock) {
            context.applicationContext.getSharedPreferences(IDEMPOTENCY_PREF, Context.MODE_PRIVATE)
                .edit()
                .remove(IDEMPOTENCY_PREFIX + digest)
                .commit()
        }
    }
}
