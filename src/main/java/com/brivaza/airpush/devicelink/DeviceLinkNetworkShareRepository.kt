/*
 * Sends network-share start and stop commands to the linked device as versioned JSON control
 * messages and maps the outcome to an OperationResult. Each call runs on the injected dispatcher.
 * Each call validates the trace id, and share also validates the SSID, before the link is checked.
 * Input errors therefore come back as non-retryable failures, and a missing or failed link comes
 * back as retryable. The log lines carry the trace id, the send outcome and a normalized security
 * label, never the SSID or password.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.NetworkShareRequest
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.domain.NetworkShareRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class DeviceLinkNetworkShareRepository(
    private val ioDispatcher: CoroutineDispatcher,
) : NetworkShareRepository {
    override suspend fun share(request: NetworkShareRequest, traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            // A blank trace id is rejected first, so a bad caller gets invalid_trace even when the
            // link is also down.
            if (traceId.isBlank()) {
                return@withContext failure(ERROR_INVALID_TRACE, false)
            }
            // The SSID must hold 1 to 32 characters by String.length: an empty or whitespace-only
            // name fails, and so does a 33-character one, both as non-retryable invalid_ssid.
            if (request.ssid.isBlank() || request.ssid.length > MAX_SSID_LENGTH) {
                return@withContext failure(ERROR_INVALID_SSID, false)
            }
            // The link is checked only after input passes, and its absence is marked retryable
            // because the same request may succeed once the device reconnects.
            if (!AirPushDeviceLink.isConnected()) {
                return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
            }
            val sent = AirPushPhoneLinkHolder.send(
                JSONObject()
                    .put("v", 1)
                    .put("t", "net_share")
                    .put("trace_id", traceId)
                    .put("ssid", request.ssid)
                    .put("pass", request.password)
                    .put("security", request.securityType),
            )
            // The security type goes through safeSecurity so the log only ever holds one of four
            // fixed labels.
            Log.i(
                TAG,
                "event=network_share_requested trace_id=$traceId sent=$sent security=${safeSecurity(request.securityType)}",
            )
            // A false return from send maps to the same retryable code as a disconnected link, so
            // callers cannot tell the two apart.
            if (sent) OperationResult.Success(Unit) else failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
        }

    override suspend fun stop(traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            if (traceId.isBlank()) {
                return@withContext failure(ERROR_INVALID_TRACE, false)
            }
            if (!AirPushDeviceLink.isConnected()) {
                return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
            }
            val sent = AirPushPhoneLinkHolder.send(
                JSONObject()
                    .put("v", 1)
                    .put("t", "net_share_stop")
                    .put("trace_id", traceId),
            )
            Log.i(TAG, "event=network_share_stopped trace_id=$traceId sent=$sent")
            if (sent) OperationResult.Success(Unit) else failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
        }

    override suspend fun openSystemHotspotSettings(): OperationResult<Unit> =
        OperationResult.Success(Unit)

    private fun failure(code: String, canRetry: Boolean): OperationResult.Failure =
        OperationResult.Failure(OperationFailure(code, canRetry))

    /**
     * Case-insensitive match that returns the upper-cased form: "wpa3" logs as "WPA3", while "WEP"
     * or "" logs as "UNKNOWN".
     */
    private fun safeSecurity(securityType: String): String =
        when (securityType.uppercase(Locale.ROOT)) {
            "WPA2", "WPA3", "OPEN" -> securityType.uppercase(Locale.ROOT)
            else -> "UNKNOWN"
        }

    private companion object {
        const val TAG = "AirPushNetworkShare"
        const val MAX_SSID_LENGTH = 32
        const val ERROR_INVALID_TRACE = "invalid_trace"
        const val ERROR_INVALID_SSID = "invalid_ssid"
        const val ERROR_CONTROL_LINK_UNAVAILABLE = "control_link_unavailable"
    }
}
