/*
 * Talks to the AirPush feedback backend in three steps whose outputs feed each other.
 * requestUploadGrants posts metadata and digests for up to three JPEG or PNG images and gets one
 * upload grant per file. putUpload sends each image's bytes with PUT to its granted URL, and
 * submitFeedback posts the description with the granted upload ids. The two JSON calls share
 * postJson, which checks the key, token and URL and sends and reads size-limited bodies. Each
 * network method calls ensureActive between steps and passes a disconnect action to
 * onRequestStarted. Results come back as ApiFailure values, not exceptions, except
 * CancellationException, which is rethrown.
 */
package com.brivaza.airpush.phone.account

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object AirPushFeedbackApi {

    /**
     * An image ready for upload. Its digests are computed on first access and then cached, so the
     * bytes are hashed once however often they are read.
     */
    data class ImageFile(
        val fileName: String,
        val contentType: String,
        val bytes: ByteArray,
    ) {
        val sizeBytes: Int
            get() = bytes.size

        val contentMd5Base64: String by lazy {
            // The 16-byte MD5 digest is Base64 encoded without line breaks, giving a 24-character
            // string that is sent as content_md5.
            Base64.encodeToString(MessageDigest.getInstance("MD5").digest(bytes), Base64.NO_WRAP)
        }

        val contentSha256Hex: String by lazy {
            // Each byte is masked to 0..255 before formatting, so byte -1 becomes "ff" rather than
            // a sign-extended value; the 32 digest bytes give 64 lowercase hex characters.
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
                "%02x".format(Locale.ROOT, byte.toInt() and 0xff)
            }
        }
    }

    /**
     * Where one file's bytes must go: the URL for the PUT and the headers that putUploadOnce sets
     * on that request.
     */
    data class UploadGrant(
        val uploadId: String,
        val uploadUrl: String,
        val requiredHeaders: Map<String, String>,
    )

    /**
     * code is the server's error code, HTTP_<status>, NETWORK, INVALID_REQUEST or
     * INVALID_RESPONSE. httpStatus is 0 when no response was received and 400 for local validation
     * failures.
     */
    data class ApiFailure(
        val code: String,
        val httpStatus: Int,
    )

    /**
     * Returns exactly one non-null side of the pair: either the grants, in the same order as
     * files, or the failure. The reply is accepted only if every entry is well formed; a single
     * bad entry rejects all of them.
     */
    fun requestUploadGrants(
        accessToken: String,
        files: List<ImageFile>,
        idempotencyKey: String,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): Pair<List<UploadGrant>?, ApiFailure?> {
        ensureActive()
        /**
         * Accepts one to MAX_IMAGES (3) files. Zero or four files fail locally, and no request is
         * sent.
         */
        if (files.isEmpty() || files.size > MAX_IMAGES) {
            return null to ApiFailure(INVALID_REQUEST, 400)
        }
        if (files.any { !isValidImageFile(it) }) return null to ApiFailure(INVALID_REQUEST, 400)
        val array = JSONArray()
        files.forEach { file ->
            array.put(
                JSONObject()
                    .put("file_name", file.fileName)
                    .put("content_type", file.contentType)
                    .put("size_bytes", file.sizeBytes)
                    .put("content_md5", file.contentMd5Base64)
                    .put("content_sha256", file.contentSha256Hex)
            )
        }
        val body = JSONObject().put("files", array)
        /**
         * A null response means postJson refused to send or the transport failed; both cases
         * become NETWORK with status 0.
         */
        val response = postJson(
            UPLOAD_GRANTS_PATH, body, idempotencyKey, accessToken,
            ensureActive, onRequestStarted, onRequestFinished
        ) ?: return null to ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        /**
         * A 2xx status is not enough on its own: the body must also carry success=true, otherwise
         * failureOf takes the error code from the body.
         */
        if (response.status !in 200..299 || root?.optBoolean("success") != true) {
            return null to failureOf(root, response.status)
        }
        val uploads = root.optJSONObject("data")?.optJSONObject("feedback_upload")
            ?.optJSONArray("uploads")
            ?: return null to ApiFailure(INVALID_RESPONSE, response.status)
        /**
         * Grants are matched to files by position, so a count mismatch makes the whole reply
         * unusable.
         */
        if (uploads.length() != files.size) {
            return null to ApiFailure(INVALID_RESPONSE, response.status)
        }
        val grants = ArrayList<UploadGrant>(uploads.length())
        for (index in 0 until uploads.length()) {
            val item = uploads.optJSONObject(index)
                ?: return null to ApiFailure(INVALID_RESPONSE, response.status)
            val uploadId = item.optString("upload_id").trim()
            val uploadUrl = item.optString("upload_url").trim()
            val requiredHeaders = item.optJSONObject("required_headers")
            if (
                uploadId.isBlank() ||
                uploadId.length > MAX_IDENTIFIER_LENGTH ||
                uploadUrl.isBlank() ||
                requiredHeaders == null
            ) {
                return null to ApiFailure(INVALID_RESPONSE, response.status)
            }
            val headers = mutableMapOf<String, String>()
            // Every header needs a non-blank name and a non-empty value, and at least one header
            // must exist.
            for (headerName in requiredHeaders.keys()) {
                val value = requiredHeaders.optString(headerName)
                if (headerName.isBlank() || value.isEmpty()) {
                    return null to ApiFailure(INVALID_RESPONSE, response.status)
                }
                headers[headerName] = value
            }
            if (headers.isEmpty()) return null to ApiFailure(INVALID_RESPONSE, response.status)
            grants += UploadGrant(uploadId, uploadUrl, headers)
        }
        return grants to null
    }

    /**
     * Uploads one image and retries only when putUploadOnce reports NETWORK; HTTP and validation
     * failures return at once. With MAX_UPLOAD_ATTEMPTS = 2, a NETWORK failure on attempt 0 logs
     * attempt=2 and tries again. A second NETWORK failure ends the loop and is returned as
     * lastFailure. Null means success.
     */
    fun putUpload(
        uploadUrl: String,
        requiredHeaders: Map<String, String>,
        bytes: ByteArray,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): ApiFailure? {
        ensureActive()
        var lastFailure: ApiFailure? = null
        // Only transport failures are retried.
        repeat(MAX_UPLOAD_ATTEMPTS) { attempt ->
            ensureActive()
            val result = putUploadOnce(
                uploadUrl, requiredHeaders, bytes,
                ensureActive, onRequestStarted, onRequestFinished
            )
            // Checked again after the call so that, once ensureActive signals cancellation,
            // neither a retry nor a result follows.
            ensureActive()
            lastFailure = result
            if (result == null || result.code != NETWORK_ERROR) return result
            if (attempt + 1 < MAX_UPLOAD_ATTEMPTS) {
                Log.w(TAG, "event=airpush_feedback_put_retry attempt=${attempt + 2}")
            }
        }
        return lastFailure
    }

    /**
     * Performs one PUT. The URL must be https, have a host, carry no user info or fragment, and
     * have a host with an allowed suffix. The bytes must be 1 byte to 2 MiB. If any check fails,
     * it returns INVALID_REQUEST before opening a connection, and neither callback runs.
     */
    private fun putUploadOnce(
        uploadUrl: String,
        requiredHeaders: Map<String, String>,
        bytes: ByteArray,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): ApiFailure? {
        ensureActive()
        val url = runCatching { URL(uploadUrl) }.getOrNull()
            ?: return ApiFailure(INVALID_REQUEST, 400)
        val host = url.host
        if (
            url.protocol != "https" ||
            host.isNullOrBlank() ||
            url.userInfo != null ||
            url.ref != null ||
            !isAllowedUploadHost(host) ||
            bytes.isEmpty() ||
            bytes.size > MAX_IMAGE_BYTES
        ) {
            return ApiFailure(INVALID_REQUEST, 400)
        }
        var connection: HttpURLConnection? = null
        return try {
            val requestConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = UPLOAD_READ_TIMEOUT_MILLIS
                // Redirects are not followed, so a 3xx reply comes back as an HTTP_3xx failure
                // instead of the bytes going to another host.
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                for ((name, value) in requiredHeaders) {
                    setRequestProperty(name, value)
                }
                // Fixed-length streaming sends Content-Length equal to bytes.size and writes the
                // body without buffering it all first.
                setFixedLengthStreamingMode(bytes.size)
            }
            connection = requestConnection
            // Gives the caller a disconnect action so it can abort this request while it is
            // blocked on the write or the read.
            onRequestStarted { requestConnection.disconnect() }
            ensureActive()
            requestConnection.outputStream.use { it.write(bytes) }
            ensureActive()
            val status = requestConnection.responseCode
            ensureActive()
            if (status in 200..299) {
                Log.i(TAG, "event=airpush_feedback_put status=$status")
                null
            } else {
                Log.w(TAG, "event=airpush_feedback_put status=$status")
                ApiFailure("HTTP_$status", status)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // ensureActive runs first so that, if the request was aborted by cancellation, the
            // cancellation surfaces instead of a NETWORK result.
            ensureActive()
            Log.w(TAG, "event=airpush_feedback_put_failed reason=${error::class.java.simpleName}")
            ApiFailure(NETWORK_ERROR, 0)
        } finally {
            // Runs on every path once the try block is entered, including when opening the
            // connection threw before onRequestStarted was called.
            onRequestFinished()
            connection?.disconnect()
        }
    }

    /**
     * Posts the description together with the upload ids from the grants. The trimmed description
     * must be 1 to 200 code points: an emoji made of two UTF-16 chars counts as one, and
     * whitespace-only text trims to 0 and fails. An empty uploadIds list is allowed, but more than
     * three ids, or any blank or overlong id, fails locally.
     */
    fun submitFeedback(
        accessToken: String,
        description: String,
        uploadIds: List<String>,
        language: String,
        idempotencyKey: String,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): ApiFailure? {
        ensureActive()
        val normalizedDescription = description.trim()
        val descriptionLength = normalizedDescription.codePointCount(
            0, normalizedDescription.length
        )
        if (descriptionLength !in 1..MAX_DESCRIPTION_CODE_POINTS) {
            return ApiFailure(INVALID_REQUEST, 400)
        }
        if (
            uploadIds.size > MAX_IMAGES ||
            uploadIds.any { it.isBlank() || it.length > MAX_IDENTIFIER_LENGTH }
        ) {
            return ApiFailure(INVALID_REQUEST, 400)
        }
        // Only the two supported tags pass through as given; any other value, such as "fr-FR", is
        // replaced by the tag derived from the device locale.
        val normalizedLanguage = if (language == "zh-CN" || language == "en-US") {
            language
        } else {
            acceptedLanguage()
        }
        val array = JSONArray()
        uploadIds.forEach { array.put(it) }
        val body = JSONObject()
            .put("description", normalizedDescription)
            .put("upload_ids", array)
            .put("language", normalizedLanguage)
        val response = postJson(
            FEEDBACK_PATH, body, idempotencyKey, accessToken,
            ensureActive, onRequestStarted, onRequestFinished
        ) ?: return ApiFailure(NETWORK_ERROR, 0)
        val root = parseObject(response.body)
        return if (response.status in 200..299 && root?.optBoolean("success") == true) {
            null
        } else {
            failureOf(root, response.status)
        }
    }

    /**
     * A file passes only if its type is JPEG or PNG, its size is 1 to 2,097,152 bytes, and its
     * name passes isSafeFileName.
     */
    private fun isValidImageFile(file: ImageFile): Boolean {
        if (file.contentType !in setOf(MIME_JPEG, MIME_PNG)) return false
        if (file.sizeBytes !in 1..MAX_IMAGE_BYTES) return false
        return isSafeFileName(file.fileName, file.contentType)
    }

    /**
     * Rejects names that contain path separators or control characters. The extension must match
     * the declared type regardless of case: "IMG.JPEG" with image/jpeg passes, while "a.png" with
     * image/jpeg fails.
     */
    private fun isSafeFileName(fileName: String, contentType: String): Boolean {
        if (fileName.isBlank() || fileName.length > MAX_FILE_NAME_LENGTH) return false
        if (fileName.contains('/') || fileName.contains('\\')) return false
        if (fileName.any(Char::isISOControl)) return false
        val normalized = fileName.lowercase(Locale.US)
        return when (contentType) {
            MIME_JPEG -> normalized.endsWith(".jpg") || normalized.endsWith(".jpeg")
            MIME_PNG -> normalized.endsWith(".png")
            else -> false
        }
    }

    /**
     * Matches on a suffix of the lowercased host. Because each suffix starts with a dot, a host
     * equal to the bare domain, with no subdomain, does not match.
     */
    private fun isAllowedUploadHost(host: String): Boolean {
        val normalized = host.lowercase(Locale.US)
        return normalized.endsWith(".r2.cloudflarestorage.com") ||
            normalized.endsWith(".cloudflarestorage.com")
    }

    /**
     * Shared POST for both JSON endpoints. Every local refusal and every transport error returns
     * null, so callers report all of them as NETWORK. The path must start with API_PREFIX, the
     * idempotency key must be 16 to 128 letters, digits or ._:- characters, and the token must
     * start with ACCESS_PREFIX.
     */
    private fun postJson(
        relativePath: String,
        body: JSONObject,
        idempotencyKey: String,
        accessToken: String,
        ensureActive: () -> Unit,
        onRequestStarted: ((() -> Unit) -> Unit),
        onRequestFinished: () -> Unit,
    ): Response? {
        ensureActive()
        if (!relativePath.startsWith(API_PREFIX)) return null
        if (idempotencyKey.length !in 16..128) return null
        if (idempotencyKey.any { !(it.isLetterOrDigit() || it in IDEMPOTENCY_SAFE_CHARS) }) {
            return null
        }
        if (!accessToken.startsWith(ACCESS_PREFIX)) return null
        // The base must be a bare https origin: the port is omitted (-1) or 443, and there is no
        // user info, query, fragment, or path other than "/".
        val endpoint = "https://test.service.example".trimEnd('/')
        val baseUrl = runCatching { URL(endpoint) }.getOrNull() ?: return null
        if (baseUrl.protocol != "https") return null
        val host = baseUrl.host
        if (host.isNullOrBlank() || (baseUrl.port != -1 && baseUrl.port != 443)) return null
        if (baseUrl.userInfo != null || baseUrl.query != null || baseUrl.ref != null) return null
        if (baseUrl.path !in listOf("", "/")) return null

        // Checked again after the path is appended, so the joined URL keeps the base host and port
        // and has no query or fragment.
        val url = runCatching { URL(endpoint + relativePath) }.getOrNull() ?: return null
        if (
            url.protocol != "https" ||
            url.host != baseUrl.host ||
            url.port != baseUrl.port ||
            url.userInfo != null ||
            url.query != null ||
            url.ref != null
        ) return null
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // Request bodies over 65,536 bytes are refused before any connection is made.
        if (bytes.size > MAX_REQUEST_BYTES) return null

        var connection: HttpURLConnection? = null
        return try {
            val requestConnection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                instanceFollowRedirects = false
                useCaches = false
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", acceptedLanguage())
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Idempotency-Key", idempotencyKey)
                setRequestProperty("Authorization", "Bearer $accessToken")
                setFixedLengthStreamingMode(bytes.size)
            }
            connection = requestConnection
            onRequestStarted { requestConnection.disconnect() }
            ensureActive()
            requestConnection.outputStream.use { it.write(bytes) }
            ensureActive()
            val status = requestConnection.responseCode
            ensureActive()
            // A declared length over 128 KiB is refused before reading, and the finally block
            // still runs. When no length is declared, contentLengthLong is -1 and readLimited
            // enforces the limit while reading.
            if (requestConnection.contentLengthLong > MAX_RESPONSE_BYTES) return null
            // Non-2xx replies are read from errorStream so their error code can still be parsed; a
            // null stream yields an empty body.
            val stream = if (status in 200..299) requestConnection.inputStream else requestConnection.errorStream
            val responseBody = stream?.use { it.readLimited(ensureActive) } ?: ByteArray(0)
            val response = Response(status, responseBody)
            val errorCode = if (status in 200..299) {
                "none"
            } else {
                // The log line carries only the path, the status and this error code.
                parseObject(response.body)?.optJSONObject("error")?.opt("code")?.toString().orEmpty()
            }
            Log.i(
                TAG,
                "event=airpush_feedback_response path=$relativePath status=$status error_code=$errorCode"
            )
            response
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ensureActive()
            Log.w(
                TAG,
                "event=airpush_feedback_request_failed reason=${error::class.java.simpleName}"
            )
            null
        } finally {
            onRequestFinished()
            connection?.disconnect()
        }
    }

    /**
     * Prefers the body's error.code converted to text, so a numeric 42 becomes "42". A missing or
     * blank code falls back to the status, for example "HTTP_503" for status 503.
     */
    private fun failureOf(root: JSONObject?, status: Int): ApiFailure {
        val code = root?.optJSONObject("error")?.opt("code")?.toString() ?: "HTTP_$status"
        return ApiFailure(code.takeIf { it.isNotBlank() } ?: "HTTP_$status", status)
    }

    /**
     * Chinese device languages map to zh-CN and all others to en-US. The result sets the
     * Accept-Language header and is the fallback in submitFeedback.
     */
    fun acceptedLanguage(): String {
        return if (Locale.getDefault().language.equals("zh", ignoreCase = true)) {
            "zh-CN"
        } else {
            "en-US"
        }
    }

    /**
     * Empty bodies, non-JSON text and JSON arrays all yield null instead of throwing.
     */
    private fun parseObject(bytes: ByteArray): JSONObject? = runCatching {
        if (bytes.isEmpty()) null else JSONObject(String(bytes, Charsets.UTF_8))
    }.getOrNull()

    /**
     * Reads in 4 KiB chunks and checks ensureActive before each read. The limit is checked before
     * writing, so a body of exactly 131,072 bytes is accepted and one more byte throws; the catch
     * in postJson turns that into a null response.
     */
    private fun InputStream.readLimited(ensureActive: () -> Unit): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            ensureActive()
            val read = read(buffer)
            if (read < 0) break
            if (output.size() + read > MAX_RESPONSE_BYTES) error("response too large")
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Raw status and body bytes passed from postJson to its callers, which parse the body
     * themselves.
     */
    private data class Response(val status: Int, val body: ByteArray)

    private const val API_PREFIX = "/api/airpush/v1/"
    private const val ACCESS_PREFIX = "ap_at_"
    private const val UPLOAD_GRANTS_PATH = "${API_PREFIX}feedback/upload-grants"
    private const val FEEDBACK_PATH = "${API_PREFIX}feedback"
    private const val CONNECT_TIMEOUT_MILLIS = 12_000
    private const val READ_TIMEOUT_MILLIS = 15_000
    private const val UPLOAD_READ_TIMEOUT_MILLIS = 60_000
    /**
     * Total PUT attempts, including the first one.
     */
    private const val MAX_UPLOAD_ATTEMPTS = 2
    private const val MAX_REQUEST_BYTES = 64 * 1024
    private const val MAX_RESPONSE_BYTES = 128 * 1024
    private const val MAX_IMAGES = 3
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    private const val MAX_IDENTIFIER_LENGTH = 128
    private const val MAX_FILE_NAME_LENGTH = 128
    private const val MAX_DESCRIPTION_CODE_POINTS = 200
    private const val IDEMPOTENCY_SAFE_CHARS = "._:-"
    private const val NETWORK_ERROR = "NETWORK"
    private const val INVALID_REQUEST = "INVALID_REQUEST"
    private const val INVALID_RESPONSE = "INVALID_RESPONSE"
    private const val MIME_JPEG = "image/jpeg"
    private const val MIME_PNG = "image/png"
    private const val TAG = "AirPushFeedbackApi"
}
