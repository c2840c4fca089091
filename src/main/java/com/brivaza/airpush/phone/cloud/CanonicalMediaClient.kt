/*
 * Uploads a WebP image for a device to one fixed HTTPS host as a multipart POST and turns the HTTP
 * reply into an Outcome, giving a download URL only when a 201 reply passes every check. upload
 * validates the device id, size and WebP header, then gets an access token from AuthApi before any
 * network traffic. post builds a fixed-length multipart body and reads a size-capped reply.
 * parseSuccess checks the JSON reply against the uploaded size and pixel limits, with
 * validDownloadUrl and validOpaque checking the returned ids. No state is shared: each call opens
 * and disconnects its own connection.
 */
package com.brivaza.airpush.phone.cloud

import android.content.Context
import android.util.Base64
import com.brivaza.airpush.phone.account.AuthApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

object CanonicalMediaClient {
    private const val CANONICAL_HOST = "cloud.example"
    private const val UPLOAD_PATH = "/api/v2/transfer/media"
    private const val DOWNLOAD_PATH_PREFIX = "/api/v2/transfer/media/"
    /**
     * 8 MiB, i.e. 8,388,608 bytes; larger content is INVALID without any request.
     */
    private const val MAX_MEDIA_BYTES = 8 * 1024 * 1024
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    /**
     * 12,582,912 pixels, so each side may reach 4096 but 4096x4096 is still rejected by
     * parseSuccess.
     */
    private const val MAX_PIXELS = 4096L * 3072L
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000

    enum class Outcome {
        UPLOADED,
        NOT_ROUTED,
        AUTH_REQUIRED,
        FORBIDDEN,
        RETRYABLE,
        INVALID,
    }

    data class Result(
        val outcome: Outcome,
        val downloadUrl: String? = null,
    )

    /**
     * Blocks on network I/O through HttpURLConnection, so on Android it must run off the main
     * thread.
     */
    fun upload(context: Context, deviceId: String, content: ByteArray): Result {
        if (!validDeviceId(deviceId) || content.isEmpty() || content.size > MAX_MEDIA_BYTES) {
            return Result(Outcome.INVALID)
        }
        // Only WebP files are accepted: "RIFF" <size> "WEBP"
        val riff = "RIFF".toByteArray()
        val webp = "WEBP".toByteArray()
        /**
         * Taking at most 12 bytes keeps short content from throwing; a 5-byte array yields a
         * 5-byte header and fails the size check below.
         */
        val header = content.copyOfRange(0, minOf(content.size, 12))
        if (
            header.size != 12 ||
            !header.copyOfRange(0, 4).contentEquals(riff) ||
            !header.copyOfRange(8, 12).contentEquals(webp)
        ) {
            return Result(Outcome.INVALID)
        }
        /**
         * A blank or whitespace-only token ends the call as AUTH_REQUIRED before anything is sent.
         */
        val token = AuthApi.validAccess(context).trim()
        if (token.isEmpty()) return Result(Outcome.AUTH_REQUIRED)

        /**
         * post returns null on a bad URL, an I/O failure or an oversized reply, and all of these
         * are treated as retryable.
         */
        val response = post(deviceId, content, token)
            ?: return Result(Outcome.RETRYABLE)
        /**
         * Any 4xx not listed below maps to INVALID, while 500 and above map to RETRYABLE.
         */
        return when (response.status) {
            201 -> {
                val downloadUrl = parseSuccess(response.body, content.size)
                // A 201 whose body fails validation is INVALID, not RETRYABLE, so callers will not
                // resend it.
                if (downloadUrl == null) Result(Outcome.INVALID) else Result(Outcome.UPLOADED, downloadUrl)
            }
            401 -> Result(Outcome.AUTH_REQUIRED)
            403 -> Result(Outcome.FORBIDDEN)
            404, 405 -> Result(Outcome.NOT_ROUTED)
            409, 413 -> Result(Outcome.INVALID)
            429 -> Result(Outcome.RETRYABLE)
            else -> if (response.status >= 500) Result(Outcome.RETRYABLE) else Result(Outcome.INVALID)
        }
    }

    private fun post(deviceId: String, content: ByteArray, accessToken: String): Response? {
        val url = runCatching { URL("https://$CANONICAL_HOST$UPLOAD_PATH") }.getOrNull()
            ?: return null
        // Rechecks the built URL so the request can only target port 443 of the canonical host,
        // with no credentials, query or fragment.
        if (
            url.protocol != "https" ||
            url.host != CANONICAL_HOST ||
            (url.port != -1 && url.port != 443) ||
            url.userInfo != null ||
            url.query != null ||
            url.ref != null
        ) {
            return null
        }
        val boundary = "----brivaza-${UUID.randomUUID()}"
        val preamble = buildString {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n")
            append(deviceId)
            append("\r\n--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"media\"; filename=\"wallpaper.webp\"\r\n")
            append("Content-Type: image/webp\r\n\r\n")
        }.toByteArray()
        val epilogue = "\r\n--$boundary--\r\n".toByteArray()
        // Summed as Long so the addition cannot overflow; setFixedLengthStreamingMode needs this
        // exact byte count, so any change to the preamble or epilogue text is measured here
        // automatically.
        val totalLength = preamble.size.toLong() + content.size + epilogue.size
        if (totalLength > Int.MAX_VALUE) return null

        var connection: HttpURLConnection? = null
        return try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                // With redirects off, a 3xx reply is not followed and falls to the INVALID branch
                // in upload.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setFixedLengthStreamingMode(totalLength)
            }
            connection.outputStream.use { output ->
                output.write(preamble)
                output.write(content)
                output.write(epilogue)
            }
            val status = connection.responseCode
            // contentLengthLong is -1 when the length is unknown, so only declared oversize
            // replies stop here; readLimited throws for the rest and the catch turns that into
            // null.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) return null
            // errorStream can be null, in which case the body becomes an empty array.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            Response(status, stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0))
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun parseSuccess(body: ByteArray, uploadedBytes: Int): String? {
        return runCatching {
            val envelope = JSONObject(String(body, Charsets.UTF_8))
            // Only a JSON boolean true passes; the string "true" does not. The return inside the
            // inline runCatching lambda leaves parseSuccess itself.
            if (envelope.opt("success") != true) return null
            val result = envelope.optJSONObject("data") ?: return null
            val mediaId = result.optString("media_id")
            val downloadUrl = result.optString("download_url")
            val contentType = result.optString("content_type")
            // The -1 default means a missing size never equals a real upload size, which is always
            // at least 12 bytes.
            val sizeBytes = result.optInt("size_bytes", -1)
            val width = result.optInt("width", 0)
            val height = result.optInt("height", 0)
            if (
                !validOpaque(mediaId, "tfm_", 16) ||
                contentType != "image/webp" ||
                sizeBytes != uploadedBytes ||
                width !in 1..4096 ||
                height !in 1..4096 ||
                width.toLong() * height > MAX_PIXELS ||
                result.optString("expires_at").isBlank() ||
                !validDownloadUrl(downloadUrl)
            ) return null
            downloadUrl
        }.getOrNull()
    }

    private fun validDownloadUrl(value: String): Boolean {
        val url = runCatching { URL(value) }.getOrNull() ?: return false
        // If the prefix is absent, removePrefix returns the whole path, and the path equality
        // check below then fails.
        val capability = url.path.removePrefix(DOWNLOAD_PATH_PREFIX)
        return url.protocol == "https" &&
            url.host == CANONICAL_HOST &&
            (url.port == -1 || url.port == 443) &&
            url.userInfo == null &&
            url.query == null &&
            url.ref == null &&
            url.path == "$DOWNLOAD_PATH_PREFIX$capability" &&
            validOpaque(capability, "tmc_", 32)
    }

    // Checks "<prefix><unpadded URL-safe Base64 of decodedBytes bytes>"
    private fun validOpaque(value: String, prefix: String, decodedBytes: Int): Boolean {
        // Unpadded Base64 length in characters: 16 bytes gives (128+5)/6 = 22, and 32 bytes gives
        // (256+5)/6 = 43.
        val base64Length = ((decodedBytes * 8) + 5) / 6
        if (!value.startsWith(prefix) || value.length != prefix.length + base64Length) return false
        val body = value.removePrefix(prefix)
        if (!body.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return false
        return runCatching {
            // Malformed input makes decode throw, which getOrDefault turns into false.
            Base64.decode(body, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).size == decodedBytes
        }.getOrDefault(false)
    }

    private fun validDeviceId(value: String): Boolean {
        // Leading or trailing whitespace is rejected rather than trimmed.
        if (value.isBlank() || value != value.trim()) return false
        // The limit counts UTF-8 bytes, not characters: 100 three-byte characters make 300 bytes
        // and are rejected.
        if (value.toByteArray(Charsets.UTF_8).size > 256) return false
        return value.all { it != '/' && it != '+' && it != '#' && it != '\u0000' && !it.isISOControl() }
    }

    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before writing, so the buffer never exceeds the limit; a body of
            // exactly the limit is accepted.
            if (output.size() + read > limit) throw IllegalStateException("response too large")
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private data class Response(val status: Int, val body: ByteArray)
}
