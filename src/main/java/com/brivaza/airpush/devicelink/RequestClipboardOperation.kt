/*
 * Sends a clip_get request over the repository's default control link after reserving the single
 * pending clipboard slot under the repository's lock. handleClipboardValue later matches the reply
 * and takes the slot back. If the message can't be sent, the slot is released again so a new
 * request can start.
 */
package com.brivaza.airpush.devicelink

import android.util.Log
import org.json.JSONObject

internal class RequestClipboardOperation(
    private val traceId: String,
    private val repository: DeviceLinkTransferRepository
) {
    suspend operator fun invoke(): Result<Unit> {
        if (traceId.isBlank()) return repository.failure("invalid_trace")
        // Only one clipboard request may be pending at a time.
        val accepted = synchronized(repository.stateLock) {
            if (repository.pendingClipboardTraceId != null) false
            else { repository.pendingClipboardTraceId = traceId; true }
        }
        if (!accepted) return repository.failure("clipboard_request_busy")
        Log.i("AirPushTransfer", "event=clipboard_request_start trace_id=$traceId")
        val message = JSONObject()
            .put("v", 1)
            .put("t", "clip_get")
            .put("source", "phone")
            .put("trace_id", traceId)
        if (repository.sendControl(message)) return Result.success(Unit)
        // Cleared only while the slot still holds this trace id, since a connection change may
        // already have cleared it.
        synchronized(repository.stateLock) {
            if (repository.pendingClipboardTraceId == traceId) repository.pendingClipboardTraceId = null
        }
        Log.w("AirPushTransfer", "event=clipboard_request_failed trace_id=$traceId reason=control_link_unavailable")
        return repository.failure("control_link_unavailable")
    }
}
