package com.brivaza.airpush.devicelink

import android.util.Log
import com.brivaza.airpush.core.model.ShareTarget
import com.brivaza.airpush.domain.TransferRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI
import java.util.UUID

// Sends text and web links over the control link; text falls back to the high-speed Wi-Fi link.
class DeviceLinkTransferRepository(
    private val highSpeedLink: DeviceHighSpeedLink,
    private val ioDispatcher: CoroutineDispatcher,
) : TransferRepository {

    private suspend fun sendText(text: String, shareTarget: ShareTarget?): Result<Unit> {
        // Captured before switching to the I/O dispatcher and only for a target allowed over
        // control; otherwise null, so the target branch below counts as not sent.
        val ownedSender = shareTarget?.takeIf { isShareAllowed(it, shouldRequireControl = true) }?.let {
            AirPushDeviceLink.captureSender()
        }
        return withContext(ioDispatcher) {
            // Control is not required here, so a target barred from control can still reach the
            // Wi-Fi fallback.
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            if (text.isBlank()) return@withContext Result.failure(IllegalArgumentException("text_empty"))
            // Hex of nanoTime, used only to correlate log lines.
            val traceId = "text-${System.nanoTime().toString(16)}"
            Log.i("AirPushTransfer", "event=transfer_start trace_id=$traceId direction=send content=text")
            val message = JSONObject()
                .put("v", 1)
                .put("t", "text")
                .put("text", text)
            val sent = if (shareTarget == null) {
                sendControl(message)
            } else if (isShareAllowed(shareTarget, shouldRequireControl = true)) {
                ownedSender?.invoke(message) == true
            } else {
                false
            }
            if (sent) {
                Log.i("AirPushTransfer", "event=transfer_completed trace_id=$traceId channel=control")
                return@withContext Result.success(Unit)
            }
            // Control link did not deliver: fall back to the high-speed Wi-Fi link.
            if (!isShareAllowed(shareTarget, shouldRequireControl = false)) return@withContext failure("cancelled")
            // When the high-speed link reports not ready, ensureReady is never attempted and the
            // result is control_link_unavailable.
            if (!highSpeedLink.isReady) {
                return@withContext failure("control_link_unavailable")
            }
            highSpeedLink.ensureReady(HIGH_SPEED_RETRY_TIMEOUT_MS, shareTarget).getOrElse {
                return@withContext failure("tls_required")
            }
            val session = shareTarget?.let(highSpeedLink::captureShareSession)
            val fallbackSent = try {
                if (shareTarget == null) {
                    highSpeedLink.sendText(text)
                } else {
                    // takeIf keeps the session only when sendText returns true, so non-null means
                    // delivered; a null session sends nothing.
                    session?.takeIf { highSpeedLink.sendText(text, it) } != null
                }
            } catch (_: CarHotspotClient.TransferTlsException) {
                return@withContext failure("tls_required")
            }
            if (fallbackSent) {
                Log.i("AirPushTransfer", "event=transfer_fallback trace_id=$traceId reason=control_link_unavailable channel=wifi")
                Log.i("AirPushTransfer", "event=transfer_completed trace_id=$traceId channel=wifi")
                Result.success(Unit)
            } else {
                Log.w("AirPushTransfer", "event=transfer_failed trace_id=$traceId reason=control_and_wifi_unavailable")
                Result.failure(IllegalStateException("control_link_unavailable"))
            }
        }
    }

    override suspend fun sendWebLink(url: String, title: String?, shareTarget: ShareTarget?): Result<Unit> {
        val ownedSender = shareTarget?.takeIf { isShareAllowed(it, shouldRequireControl = true) }?.let {
            AirPushDeviceLink.captureSender()
        }
        return withContext(ioDispatcher) {
            // Unlike text, a web link requires control and has no Wi-Fi fallback.
            if (!isShareAllowed(shareTarget, shouldRequireControl = true)) return@withContext failure("cancelled")
            val normalized = normalizeHttpUrl(url)
                ?: return@withContext Result.failure(IllegalArgumentException("web_link_invalid"))
            val messageId = UUID.randomUUID().toString()
            val sourceTimestampMs = System.currentTimeMillis()
            // Trimmed and capped at 120 chars; a blank title becomes null and the key is left out.
            val safeTitle = title?.trim()?.take(MAX_TITLE_LENGTH)?.takeIf { it.isNotEmpty() }
            // Only the host is logged; an unparsable URL logs an empty host.
            val host = runCatching { URI(normalized.url).host }.getOrNull().orEmpty()
            Log.i("AirPushTransfer", "event=web_link_send_start message_id=$messageId url_host=$host")
            val message = JSONObject()
                .put("v", 1)
                .put("t", "share_web_link")
                .put("messageId", messageId)
                .put("url", normalized.url)
                .put("httpsInferred", normalized.isHttpsInferred)
                .put("timestamp", sourceTimestampMs)
            if (safeTitle != null) message.put("title", safeTitle)
            val sent = if (shareTarget == null) {
                sendControl(message)
            } else if (isShareAllowed(shareTarget, shouldRequireControl = true)) {
                ownedSender?.invoke(message) == true
            } else {
                false
            }
            if (sent) {
                Log.i("AirPushTransfer", "event=web_link_send_completed message_id=$messageId")
                Result.success(Unit)
            } else {
                Log.w("AirPushTransfer", "event=web_link_send_failed message_id=$messageId reason=control_link_unavailable")
                Result.failure(IllegalStateException("control_link_unavailable"))
            }
        }
    }

    private companion object {
        /**
         * 30_000 ms bounds the wait for the high-speed link to become ready.
         */
        private const val HIGH_SPEED_RETRY_TIMEOUT_MS = 30_000L
        private const val MAX_TITLE_LENGTH = 120
    }
}
