/*
 * Implements the phone side of car sharing by posting JSON to a remote share service and turning
 * its replies into ShareGatewayResult values. Every public call first checks cloud consent, then
 * builds a body (usually the stored car id, phone id and token from credentialsBody) and passes it
 * to request, which only contacts approved paths on an approved base and returns null on any
 * failure. acceptInvitation is the step that stores those binding values, so the other calls
 * depend on it having succeeded once. A null reply becomes a retryable network failure, and a
 * reply without ok=true becomes a failure built from its error code.
 */
package com.brivaza.airpush.phone.share

import android.content.Context
import android.os.Build
import com.brivaza.airpush.core.model.DeviceShare
import com.brivaza.airpush.core.model.ShareInvitation
import com.brivaza.airpush.domain.ShareGateway
import com.brivaza.airpush.domain.ShareGatewayResult
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import com.brivaza.airpush.phone.cloud.CloudRelayClient
import com.brivaza.airpush.phone.settings.SecurePreferenceStore
import com.brivaza.airpush.phone.settings.SettingsRepository
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import org.json.JSONObject

class AppShareGateway(
    context: Context,
    private val settingsRepository: SettingsRepository,
) : ShareGateway {
    /**
     * The application context is kept so the gateway holds no reference to a shorter-lived
     * context.
     */
    private val applicationContext = context.applicationContext
    private val securePreferences = SecurePreferenceStore(
        context = applicationContext,
        legacyPreferenceName = PREFERENCE_NAME,
        sensitiveKeys = SECURE_KEYS,
    ) {}

    override fun createInvitation(deviceId: String): ShareGatewayResult<ShareInvitation> {
        if (!hasCloudConsent()) return failure("share_consent_required", retryable = false)
        // Only the car this phone is bound to can issue an invitation, so a blank or different
        // stored id is rejected before any network call.
        val carDeviceId = securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        if (carDeviceId.isBlank() || carDeviceId != deviceId) {
            return failure("share_device_not_bound", retryable = false)
        }
        val response = request(PATH_CREATE_INVITATION, credentialsBody())
            ?: return networkFailure()
        if (!response.optBoolean("ok")) return responseFailure(response)
        val url = response.optString("share_url")
        if (url.isBlank()) return failure("share_invalid_response", retryable = false)
        // Without an explicit code, the last path segment of the share URL is used.
        val token = response.optString("share_code").ifBlank {
            // For a URL ending in /s/abc?x=1 this gives abc.
            url.substringAfterLast('/').substringBefore('?')
        }
        // optLong gives 0 for a missing or non-numeric field, so both cases become a null expiry.
        val expiresAtSeconds = response.optLong("expires_at").takeIf { it > 0L }
        return ShareGatewayResult.Success(
            ShareInvitation(
                token = token,
                shareUrl = url,
                expiresAtMillis = expiresAtSeconds?.times(1_000L),
            ),
        )
    }

    override fun acceptInvitation(token: String): ShareGatewayResult<Unit> {
        if (!hasCloudConsent()) return failure("share_consent_required", retryable = false)
        // Accepted tokens are 1 to 512 characters long, checked before the service is contacted.
        if (token.isBlank() || token.length > MAX_TOKEN_LENGTH) {
            return failure("share_token_invalid", retryable = false)
        }
        val requestBody = JSONObject()
            .put("share_code", token)
            .put("phone_name", Build.MODEL.take(MAX_PHONE_NAME_LENGTH))
        val response = request(PATH_ACCEPT_INVITATION, requestBody)
            ?: return networkFailure()
        if (!response.optBoolean("ok")) return responseFailure(response)
        val carDeviceId = response.optString("car_device_id")
        val phoneId = response.optString("phone_id")
        val bindToken = response.optString("token")
        // The base is resolved again here so the host saved with the binding is the one that
        // passed the policy check.
        val approvedBase = approvedBase()
            ?: return failure("share_service_rejected", retryable = false)
        if (carDeviceId.isBlank() || phoneId.isBlank() || bindToken.isBlank()) {
            return failure("share_invalid_response", retryable = false)
        }
        // All four binding values are written in a single edit so they stay a matching set;
        // credentialsBody and approvedBase read them on every later call.
        securePreferences.edit()
            .putString(KEY_BIND_CAR, carDeviceId)
            .putString(KEY_BIND_PHONE_ID, phoneId)
            .putString(KEY_BIND_TOKEN, bindToken)
            .putString(KEY_BIND_HOST, approvedBase)
            .apply()
        return ShareGatewayResult.Success(Unit)
    }

    override fun refreshShares(): ShareGatewayResult<List<DeviceShare>> {
        if (!hasCloudConsent()) return failure("share_consent_required", retryable = false)
        val deviceId = securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        if (deviceId.isBlank()) return failure("share_device_not_bound", retryable = false)
        val response = request(PATH_SHARES, credentialsBody())
            ?: return networkFailure()
        if (!response.optBoolean("ok")) return responseFailure(response)
        // A successful reply without a shares array is treated as malformed, not as an empty list.
        val array = response.optJSONArray("shares") ?: return failure(
            message = "share_invalid_response",
            retryable = false,
        )
        val shares = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val role = item.optString("role")
                val isSelf = item.optBoolean("self")
                // Owner entries that are not this phone are skipped, so the list holds this
                // phone's own entry plus phones the car is shared with.
                if (role == "owner" && !isSelf) continue
                val shareId = item.optString("phone_id")
                if (shareId.isBlank()) continue
                // Permissions may arrive either as an object or as a JSON string.
                val perms = item.optJSONObject("perms")
                    ?: runCatching { JSONObject(item.optString("perms")) }.getOrNull()
                    ?: JSONObject()
                add(
                    DeviceShare(
                        shareId = shareId,
                        deviceId = deviceId,
                        displayName = item.optString("phone_name").ifBlank { Build.MODEL },
                        expiresAtMillis = null,
                        canManage = role == "shared" && !isSelf,
                        isSelf = isSelf,
                        canViewLocation = perms.optInt("loc", 1) == 1,
                        canViewTrajectory = perms.optInt("traj", 1) == 1,
                    ),
                )
            }
        }
        return ShareGatewayResult.Success(shares)
    }

    override fun updatePermissions(
        shareId: String,
        canViewLocation: Boolean,
        canViewTrajectory: Boolean,
    ): ShareGatewayResult<Unit> {
        if (!hasCloudConsent()) return failure("share_consent_required", retryable = false)
        // Share ids are limited to 1 to 256 characters, the same rule revokeShare applies.
        if (shareId.isBlank() || shareId.length > MAX_IDENTIFIER_LENGTH) {
            return failure("share_id_invalid", retryable = false)
        }
        val body = credentialsBody()
            .put("target_phone_id", shareId)
            .put("perms", JSONObject().put("loc", if (canViewLocation) 1 else 0).put("traj", if (canViewTrajectory) 1 else 0))
        val response = request(PATH_SET_PERMISSIONS, body)
            ?: return networkFailure()
        return if (response.optBoolean("ok")) {
            ShareGatewayResult.Success(Unit)
        } else {
            responseFailure(response)
        }
    }

    override fun revokeShare(shareId: String): ShareGatewayResult<Unit> {
        if (!hasCloudConsent()) return failure("share_consent_required", retryable = false)
        if (shareId.isBlank() || shareId.length > MAX_IDENTIFIER_LENGTH) {
            return failure("share_id_invalid", retryable = false)
        }
        val body = credentialsBody().put("target_phone_id", shareId)
        val response = request(PATH_REVOKE, body)
            ?: return networkFailure()
        return if (response.optBoolean("ok")) {
            ShareGatewayResult.Success(Unit)
        } else {
            responseFailure(response)
        }
    }

    /**
     * Returns the raw reply, or null when consent is missing, the path is not a fleet path, or the
     * request fails.
     */
    fun legacyFleetRequest(path: String, parameters: JSONObject): JSONObject? {
        if (!hasCloudConsent() || path !in APPROVED_FLEET_PATHS) return null
        // Round-tripping through a string copies the parameters, so the caller's object is not
        // changed by the added credentials.
        val requestBody = JSONObject(parameters.toString())
        val credentials = credentialsBody()
        val credentialKeys = credentials.keys()
        while (credentialKeys.hasNext()) {
            val key = credentialKeys.next()
            // put replaces existing keys, so a caller-supplied car_device_id, phone_id or token is
            // overwritten by the stored values.
            requestBody.put(key, credentials.opt(key))
        }
        return request(path, requestBody)
    }

    private fun hasCloudConsent(): Boolean = settingsRepository.hasCloudConsent()

    /**
     * Before any binding is stored, each field is sent as an empty string rather than left out.
     */
    private fun credentialsBody(): JSONObject = JSONObject()
        .put("car_device_id", securePreferences.getString(KEY_BIND_CAR, "").orEmpty())
        .put("phone_id", securePreferences.getString(KEY_BIND_PHONE_ID, "").orEmpty())
        .put("token", securePreferences.getString(KEY_BIND_TOKEN, "").orEmpty())

    // Posts to an approved path only; any I/O or parse failure yields null.
    private fun request(path: String, body: JSONObject): JSONObject? {
        // Callers turn every null from here into share_network, so a rejected path or base is also
        // reported as a retryable network failure.
        if (path !in APPROVED_PATHS) return null
        val base = approvedBase() ?: return null
        val url = PrivacyNetworkPolicy.approvedAirPushUrl(base + path) ?: return null
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        // Bodies over 128 KiB are refused before a connection is opened.
        if (payload.size > MAX_REQUEST_BYTES) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Redirect responses are returned as they are rather than followed, so only the
            // approved URL is contacted.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The declared length equals the payload size, so the body is streamed without the
            // connection buffering it.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { output -> output.write(payload) }
            val status = connection.responseCode
            // contentLengthLong is -1 when the length is unknown, which passes this check and
            // leaves the size limit to readLimited.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) return null
            // Non-2xx replies are read from the error stream, so their JSON error code can reach
            // responseFailure; a missing stream yields null.
            val stream = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?: return null
            val response = stream.use { input -> readLimited(input) }
            JSONObject(response)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every exit, including the early returns inside the try.
            connection?.disconnect()
        }
    }

    /**
     * A stored host is used only if the policy approves it; with none stored, a fixed default base
     * is checked instead.
     */
    private fun approvedBase(): String? = PrivacyNetworkPolicy.approvedAirPushBase(
        securePreferences.getString(KEY_BIND_HOST, null) ?: CloudRelayClient.DEFAULT_HOST,
    )

    private fun readLimited(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The limit is checked before each write, so the buffer never holds more than 256 KiB.
            if (output.size() + read > MAX_RESPONSE_BYTES) error("response_too_large")
            output.write(buffer, 0, read)
        }
        // Bytes are decoded only once they are all collected, so a multi-byte character split
        // across reads still decodes correctly.
        return output.toString(Charsets.UTF_8.name())
    }

    private fun responseFailure(response: JSONObject): ShareGatewayResult.Failure {
        val code = response.optString("error").ifBlank { "operation_failed" }
        // An error of not_found becomes share_not_found, not retryable; a blank error becomes
        // share_operation_failed; only rate_limited can be retried.
        return failure("share_$code", retryable = code == "rate_limited")
    }

    private fun networkFailure(): ShareGatewayResult.Failure = failure(
        message = "share_network",
        retryable = true,
    )

    private fun failure(message: String, retryable: Boolean): ShareGatewayResult.Failure =
        ShareGatewayResult.Failure(code = message, canRetry = retryable)

    private companion object {
        const val PREFERENCE_NAME = "airpush_phone"
        const val KEY_BIND_HOST = "bind_host"
        const val KEY_BIND_CAR = "bind_car"
        const val KEY_BIND_PHONE_ID = "bind_phone_id"
        const val KEY_BIND_TOKEN = "bind_token"

        const val PATH_CREATE_INVITATION = "/api/v1/bound/share-link"
        const val PATH_ACCEPT_INVITATION = "/api/v1/bind/by-share"
        const val PATH_SHARES = "/api/v1/bound/shares"
        const val PATH_SET_PERMISSIONS = "/api/v1/bound/set-perms"
        const val PATH_REVOKE = "/api/v1/bound/revoke"
        const val PATH_FLEET_CURRENT = "/api/v1/fleet/my"
        const val PATH_FLEET_CREATE = "/api/v1/fleet/create"
        const val PATH_FLEET_JOIN = "/api/v1/fleet/join"
        const val PATH_FLEET_MAP = "/api/v1/fleet/map"
        const val PATH_FLEET_LEAVE = "/api/v1/fleet/leave"

        val APPROVED_FLEET_PATHS = setOf(
            PATH_FLEET_CURRENT,
            PATH_FLEET_CREATE,
            PATH_FLEET_JOIN,
            PATH_FLEET_MAP,
            PATH_FLEET_LEAVE,
        )
        // Fleet paths are included so request also accepts calls from legacyFleetRequest.
        val APPROVED_PATHS = setOf(
            PATH_CREATE_INVITATION,
            PATH_ACCEPT_INVITATION,
            PATH_SHARES,
            PATH_SET_PERMISSIONS,
            PATH_REVOKE,
        ) + APPROVED_FLEET_PATHS
        // All four binding keys, including the host, are passed to the store as sensitive.
        val SECURE_KEYS = setOf(
            KEY_BIND_HOST,
            KEY_BIND_CAR,
            KEY_BIND_PHONE_ID,
            KEY_BIND_TOKEN,
        )
        const val MAX_TOKEN_LENGTH = 512
        const val MAX_IDENTIFIER_LENGTH = 256
        const val MAX_PHONE_NAME_LENGTH = 20
        const val MAX_REQUEST_BYTES = 128 * 1024
        const val MAX_RESPONSE_BYTES = 256 * 1024
        const val CONNECT_TIMEOUT_MILLIS = 12_000
        const val READ_TIMEOUT_MILLIS = 15_000
    }
}
