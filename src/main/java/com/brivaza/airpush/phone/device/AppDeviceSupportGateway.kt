/*
 * Runs three device support operations for the phone: uploading a picked wallpaper, downloading a
 * device log, and sending feedback. Each returns an OperationResult carrying a code and a
 * retryable flag rather than throwing. Wallpapers are decoded from a content URI, shrunk,
 * compressed to lossy WebP and posted as multipart under a base host read from secure preferences,
 * and the download link in the JSON reply is returned. Feedback is posted as JSON under the same
 * base, and the log is fetched from a URL the caller gives. Every URL passes PrivacyNetworkPolicy
 * first, all three requests turn off redirects and caches, and any response body that is read goes
 * through a byte-capped reader.
 */
package com.brivaza.airpush.phone.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.DeviceSupportGateway
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import com.brivaza.airpush.phone.settings.SecurePreferenceStore

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.max

import org.json.JSONObject

class AppDeviceSupportGateway(context: Context) : DeviceSupportGateway {
    private val applicationContext = context.applicationContext
    /**
     * Holds the bound host and the bound car id under the two keys in SECURE_KEYS; both are read
     * on each call, so a changed binding applies to the next request.
     */
    private val securePreferences = SecurePreferenceStore(
        applicationContext,
        PREFERENCE_NAME,
        SECURE_KEYS,
    ) {}

    /**
     * Non-retryable failures cover a blank URI, an image that cannot be opened, decoded or
     * compressed, and a rejected base host; only a failed upload or an unusable reply is marked
     * retryable.
     */
    override fun uploadWallpaper(contentUri: String, deviceId: String): OperationResult<String> {
        if (contentUri.isBlank()) return failure(ERROR_WALLPAPER_URI_INVALID, retryable = false)
        val compressed = encodeWallpaper(contentUri)
            ?: return failure(ERROR_WALLPAPER_DECODE_FAILED, retryable = false)
        val effectiveDeviceId = deviceId.ifBlank {
            securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        }
        // The base is checked before any network work, so a rejected host fails without opening a
        // connection.
        val base = approvedLegacyBase()
            ?: return failure(ERROR_CLOUD_SERVICE_REJECTED, retryable = false)
        val downloadUrl = uploadLegacyWallpaper(
            url = "$base$LEGACY_MEDIA_PATH",
            bytes = compressed,
        ) ?: return failure(ERROR_WALLPAPER_RETRYABLE, retryable = true)
        return OperationResult.Success(downloadUrl)
    }

    /**
     * registerCancellation receives a disconnect hook and returns false when the caller has
     * already cancelled; in that case this returns before responseCode, so no request goes out.
     */
    override fun downloadLog(
        downloadUrl: String,
        registerCancellation: (() -> Unit) -> Boolean,
    ): OperationResult<String> {
        val approvedUrl = PrivacyNetworkPolicy.approvedAirPushUrl(downloadUrl)
            ?: return failure(ERROR_LOG_URL_REJECTED, retryable = false)
        var connection: HttpURLConnection? = null
        try {
            val opened = approvedUrl.openConnection() as HttpURLConnection
            connection = opened
            connection.connectTimeout = LOG_CONNECT_TIMEOUT_MS
            connection.readTimeout = LOG_READ_TIMEOUT_MS
            // A 3xx reply is not followed but falls into the non-2xx branch below, so a redirect
            // target that never passed the policy is never contacted.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // Lets the caller abort the blocking transfer by disconnecting the connection.
            if (!registerCancellation { opened.disconnect() }) {
                return failure("device_log_cancelled", retryable = false)
            }
            val code = connection.responseCode
            if (code !in 200..299) return failure(ERROR_LOG_HTTP_FAILED, retryable = true)
            // contentLengthLong is -1 when the header is missing, so this catches only a declared
            // oversize; readLimitedText enforces the cap on the bytes actually received.
            if (connection.contentLengthLong > MAX_LOG_DOWNLOAD_BYTES) {
                return failure(ERROR_LOG_TOO_LARGE, retryable = false)
            }
            val text = connection.inputStream.use { stream ->
                readLimitedText(stream, MAX_LOG_DOWNLOAD_BYTES)
            }
            return OperationResult.Success(text)
        } catch (_: ResponseTooLargeException) {
            return failure(ERROR_LOG_TOO_LARGE, retryable = false)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only the exception class name is logged, not its message or the URL.
            Log.w("AirPushDeviceSupport", "event=device_log_download_failed error_type=${cause.javaClass.simpleName}")
            return failure(ERROR_LOG_DOWNLOAD_FAILED, retryable = true)
        } finally {
            // Runs on every exit, including the early returns, so the caller never keeps a hook
            // that disconnects a finished connection: the hook is replaced by one doing nothing.
            registerCancellation {}
            connection?.disconnect()
        }
    }

    override fun submitFeedback(
        deviceId: String,
        feedbackText: String,
        contact: String,
    ): OperationResult<Unit> {
        // A blank id is replaced by the stored bound car id, or by an empty string when none is
        // stored.
        val effectiveDeviceId = deviceId.ifBlank {
            securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        }
        // Checked before the base host, so empty feedback never touches the network.
        if (feedbackText.isBlank()) {
            return failure(ERROR_FEEDBACK_REQUIRED, retryable = false)
        }
        val base = approvedLegacyBase()
            ?: return failure(ERROR_CLOUD_SERVICE_REJECTED, retryable = false)
        return submitLegacyFeedback(
            base = base,
            deviceId = effectiveDeviceId,
            text = feedbackText,
            contact = contact,
        )
    }

    /**
     * Returns null when the stream cannot be opened, decoding yields no bitmap, or compression
     * fails; runCatching absorbs exceptions thrown by the resolver or decoder.
     */
    private fun encodeWallpaper(contentUri: String): ByteArray? {
        val image = runCatching {
            applicationContext.contentResolver.openInputStream(Uri.parse(contentUri))
                ?.use(BitmapFactory::decodeStream)
        }.getOrNull() ?: return null
        var scaled: Bitmap? = null
        try {
            // Example: a 4000x3000 image gives ratio 1600/4000 = 0.4 and is scaled to 1600x1200; a
            // 1200x900 image keeps ratio 1 and is used as is.
            val longest = max(image.width, image.height)
            val ratio = if (longest > MAX_WALLPAPER_SIDE) {
                MAX_WALLPAPER_SIDE.toFloat() / longest.toFloat()
            } else {
                1f
            }
            val output: Bitmap = if (ratio < 1f) {
                Bitmap.createScaledBitmap(image, (image.width * ratio).toInt(), (image.height * ratio).toInt(), true)
            } else {
                image
            }
            scaled = output
            return ByteArrayOutputStream().use { stream ->
                if (output.compress(Bitmap.CompressFormat.WEBP_LOSSY, WALLPAPER_QUALITY, stream)) {
                    stream.toByteArray()
                } else {
                    null
                }
            }
        } finally {
            // When no scaling happened, scaled is the same object as image, so it is recycled only
            // once; if createScaledBitmap throws, scaled is still null and only the decoded image
            // is recycled.
            if (scaled !== image) scaled?.recycle()
            image.recycle()
        }
    }

    /**
     * Returns null on any failure, including an oversized or non-JSON reply, and the caller maps
     * null to a retryable failure.
     */
    private fun uploadLegacyWallpaper(url: String, bytes: ByteArray): String? {
        val approved = PrivacyNetworkPolicy.approvedAirPushUrl(url) ?: return null
        // A fresh random boundary per request keeps the delimiter from matching bytes inside the
        // image.
        val boundary = "----airpush-${UUID.randomUUID()}"
        var connection: HttpURLConnection? = null
        try {
            connection = approved.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = MEDIA_CONNECT_TIMEOUT_MS
            connection.readTimeout = MEDIA_READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The body is one part named file, followed by the closing delimiter, which ends with
            // two extra dashes.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"wallpaper.webp\"\r\n")
                output.writeBytes("Content-Type: image/webp\r\n\r\n")
                output.write(bytes)
                output.writeBytes("\r\n--$boundary--\r\n")
            }
            val code = connection.responseCode
            // A non-2xx status or a declared length above 256 KiB gives up before reading the
            // body.
            if (code !in 200..299 || connection.contentLengthLong > MAX_CLOUD_RESPONSE_BYTES) return null
            val payload = connection.inputStream.use { readLimitedText(it, MAX_CLOUD_RESPONSE_BYTES) }
            val responseUrl = JSONObject(payload).optString("url")
            // The returned link must itself pass the policy, so only an approved URL reaches the
            // caller.
            return PrivacyNetworkPolicy.approvedAirPushUrl(responseUrl)?.toString()
        } catch (_: Exception) {
            return null
        } finally {
            connection?.disconnect()
        }
    }

    private fun submitLegacyFeedback(
        base: String,
        deviceId: String,
        text: String,
        contact: String,
    ): OperationResult<Unit> {
        // The full URL with the path appended is approved again, because the check on the base
        // alone does not cover the joined result.
        val approved = PrivacyNetworkPolicy.approvedAirPushUrl("$base$LEGACY_FEEDBACK_PATH")
            ?: return failure(ERROR_CLOUD_SERVICE_REJECTED, retryable = false)
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("app", "airpush")
            .put("text", text)
            .put("contact", contact)
            .toString()
        val bytes = body.toByteArray(Charsets.UTF_8)
        // The cap applies to the UTF-8 encoded JSON, escapes included, and is checked before
        // connecting; above 131072 bytes the request is refused without a retry.
        if (bytes.size > MAX_FEEDBACK_REQUEST_BYTES) {
            return failure(ERROR_FEEDBACK_INVALID, retryable = false)
        }
        var connection: HttpURLConnection? = null
        try {
            connection = approved.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = FEEDBACK_CONNECT_TIMEOUT_MS
            connection.readTimeout = FEEDBACK_READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Declares the exact body length up front, so the connection streams the bytes instead
            // of buffering them.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            // Every non-2xx status is reported the same way, as a retryable failure.
            return if (connection.responseCode in 200..299) {
                OperationResult.Success(Unit)
            } else {
                failure(ERROR_FEEDBACK_RETRYABLE, retryable = true)
            }
        } catch (_: Exception) {
            return failure(ERROR_FEEDBACK_RETRYABLE, retryable = true)
        } finally {
            connection?.disconnect()
        }
    }

    private fun approvedLegacyBase(): String? {
        // Falls back to a fixed default host when no bound host is stored; the policy may still
        // reject either value, and a null result becomes device_cloud_service_rejected.
        val configured = securePreferences.getString(KEY_BIND_HOST, null)
            ?: "https://cloud.example"
        return PrivacyNetworkPolicy.approvedAirPushBase(configured)
    }

    /**
     * Buffers the whole body in memory up to maximumBytes and throws ResponseTooLargeException
     * once that is exceeded.
     */
    private fun readLimitedText(
        input: java.io.InputStream,
        maximumBytes: Int,
    ): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The count is checked before the chunk is written, so a body of exactly maximumBytes
            // passes; with the 1_048_576 log cap, 1_048_577 bytes throws.
            if (total > maximumBytes) throw ResponseTooLargeException()
            output.write(buffer, 0, read)
        }
        // Decoding happens once after the full read, so multi-byte characters split across buffer
        // reads stay intact.
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Generic so the same helper builds failures for both the String and the Unit results.
     */
    private fun <T> failure(code: String, retryable: Boolean): OperationResult<T> =
        OperationResult.Failure(OperationFailure(code, retryable))

    /**
     * Extends IOException so a plain stream failure and an overrun travel the same way, while
     * downloadLog can still catch the overrun by its own type.
     */
    private class ResponseTooLargeException : java.io.IOException()

    private companion object {
        const val ERROR_LOG_DOWNLOAD_FAILED = "device_log_download_failed"
        const val ERROR_LOG_URL_REJECTED = "device_log_url_rejected"
        const val ERROR_LOG_HTTP_FAILED = "device_log_http_failed"
        const val ERROR_LOG_TOO_LARGE = "device_log_too_large"
        const val ERROR_FEEDBACK_REQUIRED = "device_feedback_required"
        const val ERROR_FEEDBACK_RETRYABLE = "device_feedback_retryable"
        const val ERROR_WALLPAPER_URI_INVALID = "device_wallpaper_uri_invalid"
        const val ERROR_WALLPAPER_DECODE_FAILED = "device_wallpaper_decode_failed"
        const val ERROR_WALLPAPER_RETRYABLE = "device_wallpaper_retryable"
        const val ERROR_CLOUD_SERVICE_REJECTED = "device_cloud_service_rejected"
        const val ERROR_WALLPAPER_AUTH_REQUIRED = "device_wallpaper_auth_required"
        const val ERROR_WALLPAPER_FORBIDDEN = "device_wallpaper_forbidden"
        const val ERROR_WALLPAPER_RESPONSE_INVALID = "device_wallpaper_response_invalid"
        const val ERROR_WALLPAPER_NOT_ROUTED = "device_wallpaper_not_routed"
        const val ERROR_FEEDBACK_INVALID = "device_feedback_invalid"
        const val ERROR_FEEDBACK_AUTH_REQUIRED = "device_feedback_auth_required"
        const val ERROR_FEEDBACK_FORBIDDEN = "device_feedback_forbidden"
        const val ERROR_FEEDBACK_NOT_ROUTED = "device_feedback_not_routed"
        const val ERROR_FEEDBACK_RATE_LIMITED = "device_feedback_rate_limited"
        const val PREFERENCE_NAME = "airpush_phone"
        const val KEY_BIND_HOST = "bind_host"
        const val KEY_BIND_CAR = "bind_car"
        const val LOG_CONNECT_TIMEOUT_MS = 12_000
        const val LOG_READ_TIMEOUT_MS = 20_000
        // 1 MiB, used both for the declared length and for the streamed byte count of a log.
        const val MAX_LOG_DOWNLOAD_BYTES = 1_048_576
        const val FEEDBACK_CONNECT_TIMEOUT_MS = 12_000
        const val FEEDBACK_READ_TIMEOUT_MS = 15_000
        const val MEDIA_CONNECT_TIMEOUT_MS = 15_000
        const val MEDIA_READ_TIMEOUT_MS = 60_000
        const val MAX_WALLPAPER_SIDE = 1_600
        const val WALLPAPER_QUALITY = 90
        const val MAX_CLOUD_RESPONSE_BYTES = 256 * 1024
        const val MAX_FEEDBACK_REQUEST_BYTES = 128 * 1024
        const val LEGACY_MEDIA_PATH = "/api/v1/media"
        const val LEGACY_FEEDBACK_PATH = "/api/v1/feedback"
        // The keys that SecurePreferenceStore handles for this class: the bound host and the bound
        // car id.
        val SECURE_KEYS = setOf(KEY_BIND_HOST, KEY_BIND_CAR)
    }
}
