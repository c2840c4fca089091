/*
 * Pairs the phone with a device over an active device link, then sends shared text or links to
 * that device through a relay client. requestBinding sends a bind request over the link and waits
 * for the device's bind_info reply. It confirms that reply with the relay service and stores the
 * host, car id, phone id and token in secure preferences. currentBinding and relay read those
 * stored values back, and relay refuses to push without them. Cloud consent from the settings
 * repository gates both binding and relaying, and every failure carries an error code and a retry
 * flag.
 */
package com.brivaza.airpush.phone.cloud

import android.content.Context

import com.brivaza.airpush.core.model.CloudBinding
import com.brivaza.airpush.devicelink.DeviceLinkSession
import com.brivaza.airpush.domain.CloudRelayGateway
import com.brivaza.airpush.domain.ShareGatewayResult
import com.brivaza.airpush.phone.PrivacyNetworkPolicy
import com.brivaza.airpush.phone.settings.SecurePreferenceStore
import com.brivaza.airpush.phone.settings.SettingsRepository

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

class AppCloudRelayGateway(
    context: Context,
    private val deviceLinkSession: DeviceLinkSession,
    private val settingsRepository: SettingsRepository
) : CloudRelayGateway {

    private val applicationContext = context.applicationContext
    /**
     * Holds the four SECURE_KEYS values, which are the only binding state; the other methods read
     * them back from here.
     */
    private val securePreferences = SecurePreferenceStore(
        context = applicationContext,
        legacyPreferenceName = PREFERENCE_NAME,
        sensitiveKeys = SECURE_KEYS
    ) { }
    /**
     * Guards requestBinding so only one bind runs at a time per instance, and only one listener at
     * a time is attached by it.
     */
    private val bindingLock = Any()

    override fun currentBinding(): ShareGatewayResult<CloudBinding?> {
        val carId = securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        val phoneId = securePreferences.getString(KEY_BIND_PHONE_ID, "").orEmpty()
        val token = securePreferences.getString(KEY_BIND_TOKEN, "").orEmpty()
        // A binding is reported only when car id, phone id and token are all non-blank; the stored
        // host is not checked. The result is Success even when unbound, carrying null.
        val binding = if (
            carId.isNotBlank() &&
            phoneId.isNotBlank() &&
            token.isNotBlank()
        ) {
            CloudBinding(deviceId = carId, isBound = true)
        } else {
            null
        }
        return ShareGatewayResult.Success(binding)
    }

    override fun requestBinding(phoneName: String): ShareGatewayResult<CloudBinding> = synchronized(bindingLock) {
        // Checks run in order: consent, then name, then connection. Of these three, only the
        // connection failure is marked retryable.
        if (!hasCloudConsent()) return failure(ERROR_CONSENT_REQUIRED, retryable = false)
        if (phoneName.isBlank()) return failure(ERROR_PHONE_NAME_INVALID, retryable = false)
        if (!deviceLinkSession.isConnected) return failure(ERROR_DEVICE_NOT_CONNECTED, retryable = true)

        // Listener callbacks can run on another thread, so the reply is handed over through an
        // AtomicReference and a one-shot latch.
        val latestResponse = AtomicReference<JSONObject?>(null)
        val completed = CountDownLatch(1)
        // Captures the first bind_info challenge from the device, or releases the wait when the link drops.
        val listener = object : DeviceLinkSession.Listener {
            override fun onStateChanged(status: String) = Unit

            override fun onMessage(message: JSONObject) {
                if (message.optString("t") != "bind_info") return
                // compareAndSet keeps only the first bind_info reply, and later ones are ignored.
                // The message is copied through toString, so the stored reply is a separate
                // object.
                if (latestResponse.compareAndSet(null, JSONObject(message.toString()))) completed.countDown()
            }

            override fun onUnavailable() {
                // Ends the wait without a reply, so a dropped link maps to device-not-connected
                // below instead of a timeout.
                completed.countDown()
            }
        }

        // Attached before sending so a fast reply is not missed; the finally block detaches it on
        // every return path.
        deviceLinkSession.attach(listener)
        try {
            val request = JSONObject()
                .put("v", 1)
                .put("t", "bind_req")
                .put("name", phoneName.take(MAX_PHONE_NAME_LENGTH))
            if (!deviceLinkSession.send(request)) {
                return failure(ERROR_DEVICE_NOT_CONNECTED, retryable = true)
            }
            // await returns false if neither a reply nor a drop arrives within 20 seconds.
            if (!completed.await(BIND_RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return failure(ERROR_BIND_TIMEOUT, retryable = true)
            }

            val response = latestResponse.get()
                ?: return failure(ERROR_DEVICE_NOT_CONNECTED, retryable = true)
            val carId = response.optString("car")
            val bindCode = response.optString("code")
            val host = response.optString("host")
                .ifBlank { "https://relay.example" }
            val approvedHost = PrivacyNetworkPolicy.approvedAirPushBase(host)
                ?: return failure(ERROR_SERVICE_REJECTED, retryable = false)
            if (carId.isBlank() || bindCode.isBlank()) {
                return failure(ERROR_BIND_CHALLENGE_INVALID, retryable = false)
            }

            // A null result means confirmation failed; nothing is stored and the earlier binding,
            // if any, stays in place.
            val confirmed = CloudRelayClient.bindConfirm(
                host = approvedHost,
                car = carId,
                code = bindCode,
                phoneName = phoneName.take(MAX_PHONE_NAME_LENGTH)
            ) ?: return failure(ERROR_BIND_CONFIRM_FAILED, retryable = true)

            // All four keys are written in one edit and replace any previous binding. apply writes
            // them in the background.
            securePreferences.edit()
                .putString(KEY_BIND_HOST, approvedHost)
                .putString(KEY_BIND_CAR, carId)
                .putString(KEY_BIND_PHONE_ID, confirmed.phoneId)
                .putString(KEY_BIND_TOKEN, confirmed.token)
                .apply()
            return ShareGatewayResult.Success(CloudBinding(deviceId = carId, isBound = true))
        } finally {
            deviceLinkSession.detach(listener)
        }
    }

    /**
     * Pushes content to the bound device; consent, content, car id, host and credentials are
     * checked in that order before any network call.
     */
    override fun relay(content: String): ShareGatewayResult<Unit> {
        if (!hasCloudConsent()) return failure(ERROR_CONSENT_REQUIRED, retryable = false)
        if (content.isBlank()) return failure(ERROR_CONTENT_INVALID, retryable = false)

        val carId = securePreferences.getString(KEY_BIND_CAR, "").orEmpty()
        if (carId.isBlank()) return failure(ERROR_DEVICE_NOT_BOUND, retryable = false)
        val kind = if (content.contains(HTTP_URL_REGEX)) CONTENT_KIND_LINK else CONTENT_KIND_TEXT
        val base = approvedBase() ?: return failure(ERROR_SERVICE_REJECTED, retryable = false)
        val phoneId = securePreferences.getString(KEY_BIND_PHONE_ID, "").orEmpty()
        val token = securePreferences.getString(KEY_BIND_TOKEN, "").orEmpty()
        if (phoneId.isBlank() || token.isBlank()) {
            return failure(ERROR_DEVICE_NOT_BOUND, retryable = false)
        }
        val delivered = CloudRelayClient.boundPush(
            host = base,
            car = carId,
            phoneId = phoneId,
            token = token,
            kind = kind,
            content = content
        )
        // A false result from the relay becomes a retryable failure.
        return if (delivered) ShareGatewayResult.Success(Unit) else failure(ERROR_RETRYABLE, retryable = true)
    }

    private fun hasCloudConsent(): Boolean = settingsRepository.hasCloudConsent()

    private fun approvedBase(): String? {
        // The host stored at bind time is used, or the default host when none is stored. A host
        // rejected by the policy makes relay fail as service_rejected.
        val configured = securePreferences.getString(KEY_BIND_HOST, null) ?: "https://relay.example"
        return PrivacyNetworkPolicy.approvedAirPushBase(configured)
    }

    private fun failure(code: String, retryable: Boolean): ShareGatewayResult.Failure =
        ShareGatewayResult.Failure(code = code, canRetry = retryable)

    private companion object {
        const val PREFERENCE_NAME = "airpush_phone"
        const val KEY_BIND_HOST = "bind_host"
        const val KEY_BIND_CAR = "bind_car"
        const val KEY_BIND_PHONE_ID = "bind_phone_id"
        const val KEY_BIND_TOKEN = "bind_token"
        const val MAX_PHONE_NAME_LENGTH = 20
        const val CONTENT_KIND_LINK = "link"
        const val CONTENT_KIND_TEXT = "text"
        const val BIND_RESPONSE_TIMEOUT_SECONDS = 20L

        const val ERROR_CONSENT_REQUIRED = "cloud_consent_required"
        const val ERROR_CONTENT_INVALID = "cloud_content_invalid"
        const val ERROR_DEVICE_NOT_BOUND = "cloud_device_not_bound"
        const val ERROR_DEVICE_NOT_CONNECTED = "cloud_device_not_connected"
        const val ERROR_PHONE_NAME_INVALID = "cloud_phone_name_invalid"
        const val ERROR_BIND_TIMEOUT = "cloud_bind_timeout"
        const val ERROR_BIND_CHALLENGE_INVALID = "cloud_bind_challenge_invalid"
        const val ERROR_BIND_CONFIRM_FAILED = "cloud_bind_confirm_failed"
        const val ERROR_SERVICE_REJECTED = "cloud_service_rejected"
        const val ERROR_RETRYABLE = "cloud_retryable"
        const val ERROR_AUTH_REQUIRED = "cloud_auth_required"
        const val ERROR_FORBIDDEN = "cloud_forbidden"
        const val ERROR_NOT_ROUTED = "cloud_not_routed"

        // Passed to the secure store as its sensitive keys, so each stored binding value falls in
        // this set.
        val SECURE_KEYS = setOf(KEY_BIND_HOST, KEY_BIND_CAR, KEY_BIND_PHONE_ID, KEY_BIND_TOKEN)
        val HTTP_URL_REGEX = Regex("^\\s*https?://", RegexOption.IGNORE_CASE)
    }
}
