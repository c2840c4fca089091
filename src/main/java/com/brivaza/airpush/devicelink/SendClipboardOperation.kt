/*
 * Validates clipboard text and sends it as a clip_set message over the repository's default
 * control link, returning the repository's coded failure when the trace id or text is blank, the
 * text is too large, or the link does not deliver.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import org.json.JSONObject

internal class SendClipboardOperation(
    private val traceId: String,
    private val repository: DeviceLinkTransferRepository,
    private val text: String
) {
    suspend operator fun invoke(): Result<Unit> {
        if (traceId.isBlank()) return repository.failure("invalid_trace")
        if (text.isBlank()) return repository.failure("clipboard_empty")
        // 32768 UTF-8 bytes is 32 KiB; 20 000 characters of two bytes each, 40 000 bytes, are
        // refused.
        if (text.toByteArray(Charsets.UTF_8).size > 32768) {
            return repository.failure("clipboard_too_large")
        }
        Log.i("AirPushTransfer", "event=clipboard_send_start trace_id=$traceId")
        val message = JSONObject()
            .put("v", 1)
            .put("t", "clip_set")
            .put("text", text)
            .put("source", "phone")
            .put("trace_id", traceId)
        return if (repository.sendControl(message)) {
            Log.i("AirPushTransfer", "event=clipboard_send_completed trace_id=$traceId")
            Result.success(Unit)
        } else {
            Log.w("AirPushTransfer", "event=clipboard_send_failed trace_id=$traceId reason=control_link_unavailable")
            repository.failure("control_link_unavailable")
        }
    }
}
