/*
 * Wraps the account device endpoints of the AirPush HTTP API: listing the devices bound to an
 * account and unbinding one. Both public calls go through request(), which checks the token and
 * the URL, performs the HTTP call and returns the status with a size-capped body. It returns null
 * for anything that produced no usable response. The public calls then turn that into devices or a
 * Failure. The JSON body is only accepted with a 2xx status and "success": true, and any other
 * outcome gets a code from failure().
 */
package com.brivaza.airpush.phone.account

import android.util.Log
import com.brivaza.airpush.core.model.AccountBoundDevice
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AirPushDeviceApi {
    private const val TAG = "AirPushDeviceApi"
    private const val API_PREFIX = "/api/airpush/v1/"
    private const val DEVICES_PATH = API_PREFIX + "devices"
    private const val MAX_RESPONSE_BYTES = 128 * 1024

    /**
     * code is the server's error code, a local label such as NETWORK or INVALID_RESPONSE, or
     * HTTP_<status>; status 0 means no HTTP response was obtained.
     */
    data class Failure(val code: String, val status: Int)

    /**
     * Exactly one side of the returned pair is non-null: the device list on success, the Failure
     * otherwise.
     */
    fun load(accessToken: String): Pair<List<AccountBoundDevice>?, Failure?> {
        val response = request("GET", DEVICES_PATH, accessToken)
            ?: return null to Failure("NETWORK", 0)
        /**
         * An empty or non-JSON body becomes null instead of throwing, which then fails the success
         * check below.
         */
        val body = runCatching {
            if (response.body.isEmpty()) null else JSONObject(String(response.body))
        }.getOrNull()
        /**
         * A 200 carrying "success": false is still a failure, as is a 2xx with an unparsable body.
         */
        if (response.status !in 200..299 || body?.optBoolean("success") != true) {
            return null to failure(body, response.status)
        }
        val payload = body.opt("data")
        /**
         * The list may be data itself or sit under data.devices or data.items; any other shape is
         * INVALID_RESPONSE.
         */
        val entries: JSONArray? = when (payload) {
            is JSONArray -> payload
            is JSONObject -> payload.optJSONArray("devices") ?: payload.optJSONArray("items")
            else -> null
        }
        if (entries == null) return null to Failure("INVALID_RESPONSE", response.status)
        val values = ArrayList<AccountBoundDevice>(entries.length())
        for (index in 0 until entries.length()) {
            // Non-object entries and entries with an invalid device_id are dropped silently, so a
            // non-empty server list can still yield an empty result.
            val item = entries.optJSONObject(index) ?: continue
            val id = item.optString("device_id").trim()
            if (id.isValidId()) {
                values.add(AccountBoundDevice(
                    deviceId = id,
                    displayName = item.optString("device_model").trim().ifBlank { id },
                ))
            }
        }
        return values to null
    }

    fun unbind(accessToken: String, deviceId: String): Failure? {
        if (!deviceId.isValidId()) return Failure("INVALID_REQUEST", 400)
        val encodedId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val response = request("DELETE", "$DEVICES_PATH/$encodedId", accessToken)
            ?: return Failure("NETWORK", 0)
        val body = runCatching {
            if (response.body.isEmpty()) null else JSONObject(String(response.body))
        }.getOrNull()
        if (response.status !in 200..299 || body?.optBoolean("success") != true) {
            return failure(body, response.status)
        }
        val data = body.optJSONObject("data") ?: return Failure("INVALID_RESPONSE", response.status)
        // The server must echo the exact id and report is_bound false; a missing is_bound defaults
        // to true and counts as INVALID_RESPONSE.
        if (data.optString("device_id") != deviceId || data.optBoolean("is_bound", true)) {
            return Failure("INVALID_RESPONSE", response.status)
        }
        return null
    }

    // The token is only sent to the fixed HTTPS origin, below the API prefix.
    private fun request(method: String, path: String, accessToken: String): Response? {
        // A token without the expected prefix or a path outside the API prefix is refused before
        // any connection, and the caller sees NETWORK.
        if (!accessToken.startsWith("ap_at_") || !path.startsWith(API_PREFIX)) return null
        val baseOrigin = "https://test.service.example".trimEnd('/')
        val parsedBase = runCatching { URL(baseOrigin) }.getOrNull() ?: return null
        // The base must be a bare HTTPS origin on the default port, with no credentials, query,
        // fragment or path.
        if (parsedBase.protocol != "https" || parsedBase.host.isNullOrBlank() ||
            (parsedBase.port != -1 && parsedBase.port != 443) || parsedBase.userInfo != null ||
            parsedBase.query != null || parsedBase.ref != null || parsedBase.path !in listOf("", "/")
        ) return null
        val url = runCatching { URL("$baseOrigin$path") }.getOrNull() ?: return null
        // Re-checking the joined URL keeps it on the same host and port with no query or fragment.
        if (url.protocol != "https" || url.host != parsedBase.host ||
            url.port != parsedBase.port || url.userInfo != null ||
            url.query != null || url.ref != null
        ) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 15_000
                // With redirects off, a 3xx comes back as its own status and is treated as a
                // failure by the callers.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty(
                    "Accept-Language",
                    if (Locale.getDefault().language.equals("zh", ignoreCase = true)) "zh-CN" else "en-US",
                )
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            val status = connection.responseCode
            // A declared length over the cap is rejected unread; an unknown length (-1) passes and
            // readLimited enforces the cap.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) {
                return null
            }
            // errorStream can be null, which yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { readLimited(it) } ?: ByteArray(0)
            // The error code is extracted only for the log line; the token is never logged.
            val code = runCatching {
                if (body.isEmpty()) null else JSONObject(String(body))
            }.getOrNull()?.optJSONObject("error")?.opt("code")?.toString().orEmpty()
            Log.i(TAG, "event=account_device_response method=$method status=$status error_code=$code")
            Response(status, body)
        } catch (e: Exception) {
            Log.w(TAG, "event=account_device_request_failed method=$method reason=${e.javaClass.simpleName}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Unicode letters and digits pass isLetterOrDigit; for example "pixel-7:a" is valid and "a/b"
     * is not.
     */
    private fun String.isValidId(): Boolean {
        if (length !in 1..128) return false
        return all { it.isLetterOrDigit() || it in "._:-" }
    }

    /**
     * With no error.code, a 403 becomes HTTP_403.
     */
    private fun failure(body: JSONObject?, status: Int): Failure {
        val code = body
            ?.optJSONObject("error")
            ?.opt("code")
            ?.toString()
            ?.takeIf(String::isNotBlank)
            ?: "HTTP_$status"
        return Failure(code, status)
    }

    private fun readLimited(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            // The check runs before writing, so the buffer never exceeds MAX_RESPONSE_BYTES.
            if (output.size() + read > MAX_RESPONSE_BYTES) error("response_too_large")
            output.write(buffer, 0, read)
        }
    }

    private data class Response(val status: Int, val body: ByteArray)
}
