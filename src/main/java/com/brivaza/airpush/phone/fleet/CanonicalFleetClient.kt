/*
 * Sends authenticated HTTPS requests to a fixed set of fleet routes and turns each response into a
 * typed Outcome, with validated data on success. Every public call goes through read or write.
 * Both resolve credentials, call request, retry once on transport failure or a 5xx, then let
 * resultOf check the status, envelope and a route-specific validator. write also derives a SHA-256
 * digest of device, method, path and body, then looks up or creates an idempotency key in
 * SharedPreferences under keyLock. It sends that key on both attempts and keeps it for later calls
 * only when the outcome stays retryable. extractInvitationToken parses invitation tokens from
 * pasted text and links without any network access.
 */
package com.brivaza.airpush.phone.fleet

import android.content.Context
import android.util.Base64
import com.brivaza.airpush.phone.account.AuthApi
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/** Authenticated client for the current canonical fleet routes only. */
object CanonicalFleetClient {
    /**
     * Base and host must agree: request builds the URL from CANONICAL_BASE plus the path and
     * rejects it unless its host equals CANONICAL_HOST.
     */
    private const val CANONICAL_BASE = "https://fleet.vendor.example"
    private const val CANONICAL_HOST = "fleet.vendor.example"
    private const val CURRENT_PATH = "/api/v2/fleets/current"
    private const val MAP_PATH = "/api/v2/fleets/current/map"
    private const val CREATE_PATH = "/api/v2/fleets"
    private const val ACCEPT_PATH = "/api/v2/fleet-invitations/accept"
    private const val INVITATION_PATH = "/api/v2/fleets/current/invitations"
    private const val JOIN_PATH = "/fleet/join"
    /**
     * Measured on the UTF-8 encoded body; a larger body makes request return null, which callers
     * report as RETRYABLE.
     */
    private const val MAX_REQUEST_BYTES = 8 * 1024
    /**
     * Enforced twice: against the declared Content-Length and again while the body is read.
     */
    private const val MAX_RESPONSE_BYTES = 256 * 1024
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val IDEMPOTENCY_PREF = "canonical_fleet_idempotency"
    private const val IDEMPOTENCY_PREFIX = "request_"
    /**
     * 24 hours in milliseconds, 86,400,000, applied both to stored idempotency keys and to the
     * cleanup sweep.
     */
    private const val IDEMPOTENCY_TTL_MS = 24L * 60L * 60L * 1_000L
    /**
     * Serializes the read-modify-write of the idempotency preferences within this process.
     */
    private val keyLock = Any()

    /**
     * Only these paths can be requested; JOIN_PATH is absent, so it is used only to build and
     * match share links.
     */
    private val ALLOWED_PATHS = setOf(
        CREATE_PATH,
        CURRENT_PATH,
        MAP_PATH,
        INVITATION_PATH,
        ACCEPT_PATH
    )

    enum class Outcome {
        SUCCESS,
        NOT_FOUND,
        AUTH_REQUIRED,
        OWNER_REQUIRED,
        CONFLICT,
        RATE_LIMITED,
        NOT_ROUTED,
        RETRYABLE,
        INVALID
    }

    /**
     * data is set only for SUCCESS; errorCode stays empty when the body has no error.code string.
     */
    data class Result(
        val outcome: Outcome,
        val data: JSONObject? = null,
        val errorCode: String = ""
    )

    /**
     * body may be empty when the server sent no readable stream.
     */
    private data class Response(
        val status: Int,
        val body: ByteArray
    )

    /**
     * Reads always expect status 200; the fleet object must pass validFleet.
     */
    fun current(context: Context, deviceId: String): Result =
        read(context, deviceId, "GET", CURRENT_PATH) { validFleet(it) }

    fun map(context: Context, deviceId: String): Result =
        read(context, deviceId, "GET", MAP_PATH) { validMap(it) }

    fun create(
        context: Context,
        deviceId: String,
        name: String,
        memberName: String
    ): Result = write(
        context,
        deviceId,
        "POST",
        CREATE_PATH,
        JSONObject().put("name", name).put("member_name", memberName).toString(),
        201
    ) { validFleet(it) }

    fun acceptInvitation(
        context: Context,
        deviceId: String,
        token: String,
        memberName: String
    ): Result {
        // Checked before any network call: a token is "fi_" plus 32 base64url characters, since 24
        // bytes encode to (192+5)/6 = 32.
        if (!validOpaque(token, "fi_", 24)) return Result(Outcome.INVALID)
        val body = JSONObject()
            .put("invitation_token", token)
            .put("member_name", memberName)
            .toString()
        // The token is part of the body, so each distinct token yields its own digest and
        // idempotency key.
        return write(context, deviceId, "POST", ACCEPT_PATH, body, 201) { validFleet(it) }
    }

    /** Creates an invitation for the current fleet; the share link carries the token only in its fragment. */
    fun createInvitation(context: Context, deviceId: String): Result =
        write(context, deviceId, "POST", INVITATION_PATH, "{}", 201) {
            validInvitation(it)
        }

    /**
     * DELETE sends no body; the digest then uses an empty string for it.
     */
    fun leave(context: Context, deviceId: String): Result =
        write(context, deviceId, "DELETE", CURRENT_PATH, null, 200) { validLeave(it) }

    /** Accepts a bare token, the canonical join link, or the app deep-link equivalent. */
    fun extractInvitationToken(raw: String): String? {
        // Input is trimmed first, and a bare valid token is returned as is.
        val value = raw.trim()
        if (validOpaque(value, "fi_", 24)) return value
        // Text that does not parse as a URI yields null.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val fragment = when {
            // Web link form: the token is the raw fragment, and the path must be exactly JOIN_PATH
            // with no port, user info or query.
            uri.scheme.equals("https", true) &&
                uri.host == CANONICAL_HOST &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.rawPath == JOIN_PATH &&
                uri.rawQuery == null -> uri.rawFragment
            uri.scheme.equals("airpush", true) &&
                uri.host == "fleet" &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null -> uri.rawPath?.removePrefix("/")
                ?.takeUnless { '/' in it }
            else -> null
        } ?: return null
        // Whatever was extracted must still pass the token format check; a missing fragment
        // already returned null above.
        return fragment.takeIf { validOpaque(it, "fi_", 24) }
    }

    private fun read(
        context: Context,
        deviceId: String,
        method: String,
        path: String,
        validator: (JSONObject) -> Boolean
    ): Result {
        // No network call is made when the device ID or access token is invalid.
        val access = credentials(context, deviceId)
            ?: return Result(Outcome.AUTH_REQUIRED)
        val first = request(method, path, null, access.first, access.second)
        // A single retry covers a null response or status 500 and above; 4xx responses are never
        // retried, and the second result is used whatever it is.
        val response = if (first == null || first.status >= 500) {
            request(method, path, null, access.first, access.second)
        } else {
            first
        }
        return resultOf(response, 200, validator)
    }

    private fun write(
        context: Context,
        deviceId: String,
        method: String,
        path: String,
        body: String?,
        successStatus: Int,
        validator: (JSONObject) -> Boolean
    ): Result {
        val access = credentials(context, deviceId)
            ?: return Result(Outcome.AUTH_REQUIRED)
        // The digest uses deviceId as passed, before credentials trims it.
        val digest = requestDigest(deviceId, method, path, body.orEmpty())
        // If the key cannot be committed, the write is abandoned before sending and reported as
        // RETRYABLE.
        val idempotencyKey = pendingIdempotencyKey(context, digest)
            ?: return Result(Outcome.RETRYABLE)
        // Both attempts carry the same key, so a server that honours Idempotency-Key can treat the
        // retry as the same request.
        val first = request(method, path, body, access.first, access.second, idempotencyKey)
        val response = if (first == null || first.status >= 500) {
            request(method, path, body, access.first, access.second, idempotencyKey)
        } else {
            first
        }
        val result = resultOf(response, successStatus, validator)
        // The key survives RETRYABLE and RATE_LIMITED, so repeating the same call within the TTL
        // resends it; every other outcome, INVALID included, discards it.
        if (result.outcome != Outcome.RETRYABLE && result.outcome != Outcome.RATE_LIMITED) {
            clearPendingIdempotencyKey(context, digest)
        }
        return result
    }

    /**
     * Returns the pair in the order (token, deviceId), which read and write rely on through first
     * and second.
     */
    private fun credentials(context: Context, rawDeviceId: String): Pair<String, String>? {
        val deviceId = rawDeviceId.trim()
        if (!validDeviceID(deviceId)) return null
        val token = AuthApi.validAccess(context).trim()
        // Access tokens are "aka_" plus 43 characters, since 32 bytes encode to (256+5)/6 = 43.
        if (!validOpaque(token, "aka_", 32)) return null
        return token to deviceId
    }

    private fun request(
        method: String,
        path: String,
        body: String?,
        token: String,
        deviceId: String,
        idempotencyKey: String? = null
    ): Response? {
        // A disallowed path or method returns null and so surfaces as RETRYABLE.
        if (path !in ALLOWED_PATHS || method !in setOf("GET", "POST", "DELETE")) return null
        val target = runCatching { URL(CANONICAL_BASE + path) }.getOrNull() ?: return null
        // Re-checks the composed URL so that the path cannot alter host, port, query or fragment;
        // both the default port and 443 are accepted.
        if (target.protocol != "https" ||
            target.host != CANONICAL_HOST ||
            (target.port != -1 && target.port != 443) ||
            target.userInfo != null ||
            target.query != null ||
            target.ref != null ||
            target.path != path
        ) return null

        val bytes = body?.toByteArray(Charsets.UTF_8)
        if (bytes != null && bytes.size > MAX_REQUEST_BYTES) return null
        var connection: HttpURLConnection? = null
        try {
            connection = (target.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx status reaches resultOf and ends as
                // INVALID.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-Device-ID", deviceId)
                idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
            }
            if (bytes != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length streaming sends exactly the encoded byte count with no chunking.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode completes the exchange; it throws on transport errors, which
            // the catch below turns into null.
            val status = connection.responseCode
            val declared = connection.contentLengthLong
            // contentLengthLong is -1 when unknown, which passes here; readLimited still enforces
            // the cap.
            if (declared > MAX_RESPONSE_BYTES) return null
            // Non-2xx bodies come from errorStream, which may be null and then gives an empty
            // body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { it.readLimited(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            return Response(status, response)
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on every path after the connection exists, including the early null return for
            // an oversize response.
            connection?.disconnect()
        }
    }

    private fun resultOf(
        response: Response?,
        successStatus: Int,
        validator: (JSONObject) -> Boolean
    ): Result {
        if (response == null) return Result(Outcome.RETRYABLE)
        // Empty or non-JSON bodies give null here, so code stays empty.
        val root = response.body.parseObject()
        val code = root?.optJSONObject("error")?.optString("code").orEmpty()
        // Success needs both the expected status and a literal boolean true; a 200 to create,
        // which expects 201, falls through to the status mapping and ends as INVALID.
        if (response.status == successStatus && root?.opt("success") == true) {
            val data = root.optJSONObject("data")
            // A success status with a bad envelope or data is INVALID, not retried.
            return if (data != null && validEnvelope(root) && validator(data)) {
                Result(Outcome.SUCCESS, data)
            } else {
                Result(Outcome.INVALID)
            }
        }
        return when (response.status) {
            401 -> Result(Outcome.AUTH_REQUIRED, errorCode = code)
            403 -> Result(Outcome.OWNER_REQUIRED, errorCode = code)
            // A 404 means a missing fleet only with that exact code; otherwise the route is
            // treated as not routed.
            404 -> if (code == "fleet.not_found") {
                Result(Outcome.NOT_FOUND, errorCode = code)
            } else {
                Result(Outcome.NOT_ROUTED, errorCode = code)
            }
            405 -> Result(Outcome.NOT_ROUTED, errorCode = code)
            // An in-progress duplicate maps to RETRYABLE, which makes write keep the idempotency
            // key.
            409 -> if (code == "request.in_progress") {
                Result(Outcome.RETRYABLE, errorCode = code)
            } else {
                Result(Outcome.CONFLICT, errorCode = code)
            }
            429 -> Result(Outcome.RATE_LIMITED, errorCode = code)
            else -> if (response.status >= 500) {
                Result(Outcome.RETRYABLE, errorCode = code)
            } else {
                Result(Outcome.INVALID, errorCode = code)
            }
        }
    }

    /**
     * Only the lengths are checked: request_id must have 1 to 64 characters and timestamp 10 to
     * 64; neither is parsed.
     */
    private fun validEnvelope(root: JSONObject): Boolean {
        val requestID = root.optString("request_id")
        if (requestID.length !in 1..64) return false
        val timestamp = root.optString("timestamp")
        return timestamp.length in 10..64
    }

    internal fun validFleet(data: JSONObject): Boolean {
        // Fleet IDs are "flt_" plus 22 characters, since 16 bytes encode to (128+5)/6 = 22.
        if (!validOpaque(data.optString("fleet_id"), "flt_", 16)) return false
        val name = data.optString("name")
        // Names are measured in code points, so a 64-emoji name passes while a 65-character one
        // fails.
        if (name.codePointCount(0, name.length) !in 1..64) return false
        if (data.opt("is_leader") !is Boolean) return false
        if (data.optString("created_at").isBlank()) return false
        if (data.optString("updated_at").isBlank()) return false
        val members = data.optJSONArray("members") ?: return false
        if (members.length() !in 1..20) return false
        var selfCount = 0
        for (index in 0 until members.length()) {
            val member = members.optJSONObject(index) ?: return false
            if (!validOpaque(member.optString("member_id"), "flm_", 16)) return false
            val display = member.optString("display_name")
            if (display.codePointCount(0, display.length) !in 1..64) return false
            // Flags must be real JSON booleans; a string like "true" fails.
            if (member.opt("is_leader") !is Boolean || member.opt("self") !is Boolean) return false
            if (member.optString("joined_at").isBlank()) return false
            if (member.optBoolean("self")) selfCount += 1
        }
        // Exactly one member must be marked as self; zero or two reject the fleet.
        return selfCount == 1
    }

    internal fun validMap(data: JSONObject): Boolean {
        if (!validOpaque(data.optString("fleet_id"), "flt_", 16)) return false
        // The map only requires non-blank names, not the 1..64 code-point limit used by
        // validFleet.
        if (data.optString("name").isBlank()) return false
        val members = data.optJSONArray("members") ?: return false
        if (members.length() !in 1..20) return false
        for (index in 0 until members.length()) {
            val member = members.optJSONObject(index) ?: return false
            if (!validOpaque(member.optString("member_id"), "flm_", 16)) return false
            if (member.optString("display_name").isBlank()) return false
            if (member.opt("is_leader") !is Boolean ||
                member.opt("self") !is Boolean ||
                member.opt("online") !is Boolean
            ) return false
            // Location is optional; when present, the member must be online and every field in
            // range.
            val location = member.optJSONObject("location")
            if (location != null) {
                // The Long.MAX_VALUE defaults make a missing coordinate fail the range check; the
                // bounds are ±90 and ±180 degrees scaled by 10^7.
                val lat = location.optLong("latitude_e7", Long.MAX_VALUE)
                val lng = location.optLong("longitude_e7", Long.MAX_VALUE)
                // A missing speed defaults to NaN, which fails isFinite.
                val speed = location.optDouble("speed_kmh", Double.NaN)
                if (!member.optBoolean("online") ||
                    lat !in -900_000_000L..900_000_000L ||
                    lng !in -1_800_000_000L..1_800_000_000L ||
                    !speed.isFinite() ||
                    speed !in 0.0..360.0 ||
                    location.optString("captured_at").isBlank()
                ) return false
            }
        }
        return true
    }

    internal fun validInvitation(data: JSONObject): Boolean {
        val token = data.optString("invitation_token")
        if (!validOpaque(token, "fi_", 24)) return false
        // The share URL must match exactly, with the token only in the fragment.
        val expectedShareURL = "https://$CANONICAL_HOST$JOIN_PATH#$token"
        if (data.optString("share_url") != expectedShareURL) return false
        return data.optString("expires_at").isNotBlank()
    }

    /**
     * left must be literally true, while disbanded may be either boolean.
     */
    internal fun validLeave(data: JSONObject): Boolean =
        data.opt("left") == true && data.opt("disbanded") is Boolean

    /**
     * A device ID has at most 64 UTF-8 bytes and excludes '/', '+', '#', NUL and other control
     * characters.
     */
    private fun validDeviceID(value: String): Boolean =
        value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 64 &&
            value.all { it != '/' && it != '+' && it != '#' && it != '\u0000' && !it.isISOControl() }

    private fun validOpaque(value: String, prefix: String, bytes: Int): Boolean {
        // Unpadded base64 length is ceil(bytes*8/6); for example, 16 bytes give 22 characters.
        val encodedLength = ((bytes * 8) + 5) / 6
        if (!value.startsWith(prefix) || value.length != prefix.length + encodedLength) return false
        val encoded = value.removePrefix(prefix)
        if (!encoded.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return false
        return runCatching {
            // Decoding and then re-encoding must reproduce the input exactly, so strings with
            // non-canonical trailing bits are rejected; decode errors yield false.
            val decoded = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            decoded.size == bytes &&
                Base64.encodeToString(decoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) == encoded
        }.getOrDefault(false)
    }

    private fun ByteArray.parseObject(): JSONObject? = runCatching {
        if (isEmpty()) null else JSONObject(String(this, Charsets.UTF_8))
    }.getOrNull()

    private fun InputStream.readLimited(maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // Fails as soon as the running total would exceed the maximum, before the chunk is
            // buffered.
            if (output.size() + count > maximum) error("response too large")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    private fun requestDigest(
        deviceId: String,
        method: String,
        path: String,
        body: String
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        listOf(deviceId, method, path, body).forEach {
            digest.update(it.toByteArray(Charsets.UTF_8))
            // A zero byte after each field keeps field boundaries distinct, so ("ab","c") and
            // ("a","bc") hash differently.
            digest.update(0)
        }
        // Produces 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun pendingIdempotencyKey(context: Context, digest: String): String? = synchronized(keyLock) {
        val prefs = context.applicationContext.getSharedPreferences(IDEMPOTENCY_PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val cleanup = prefs.edit()
        for ((key, value) in prefs.all) {
            // Stored values have the form "key|millis"; an unparsable timestamp counts as 0, so
            // such entries always expire.
            val timestamp = (value as? String)?.substringAfter('|')?.toLongOrNull() ?: 0L
            if (key.startsWith(IDEMPOTENCY_PREFIX) && now - timestamp > IDEMPOTENCY_TTL_MS) {
                // Removals are staged in the same editor that later stores the key, so a single
                // commit applies both.
                cleanup.remove(key)
            }
        }
        val prefKey = IDEMPOTENCY_PREFIX + digest
        // A stored key is reused only if it has not expired and its length falls within 16..128.
        // A UUID string is 36 chars.
        val stored = prefs.getString(prefKey, null)
        val storedAt = stored?.substringAfter('|')?.toLongOrNull() ?: 0L
        // An expired entry for this digest gets a fresh key even though the sweep above has
        // already staged its removal.
        val prior = stored?.takeIf { now - storedAt <= IDEMPOTENCY_TTL_MS }?.substringBefore('|')
            ?.takeIf { it.length in 16..128 }
        val key = prior ?: UUID.randomUUID().toString()
        // If commit fails, nothing is stored and null makes write return RETRYABLE.
        if (!cleanup.putString(prefKey, "$key|$now").commit()) return@synchronized null
        key
    }

    private fun clearPendingIdempotencyKey(context: Context, digest: String) {
        // The commit result is ignored; an entry that was not removed expires after the TTL.
        synchronized(keyLock) {
            context.applicationContext.getSharedPreferences(IDEMPOTENCY_PREF, Context.MODE_PRIVATE)
                .edit()
                .remove(IDEMPOTENCY_PREFIX + digest)
                .commit()
        }
    }
}
