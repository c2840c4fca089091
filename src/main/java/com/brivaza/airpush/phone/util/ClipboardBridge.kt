/*
 * Moves plain text between the phone clipboard and the car through the injected sendJson callback,
 * and reports each outcome as a localized string through onStatus. Pushing the phone clipboard
 * works at any time. Car clipboard text is written to the phone only while a request started by
 * requestCarClipboard is pending. That pending flag is set before sending and is cleared on send
 * failure, on an accepted reply, on a reported error or by clearPendingRequest, so one request
 * admits at most one reply.
 */
package com.brivaza.airpush.phone.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.brivaza.airpush.phone.R
import org.json.JSONObject

/**
 * 手机 ⇄ 车机剪贴板桥接。
 *
 * 隐私要求：
 * - 手机剪贴板主动推送永远可用；
 * - 车机剪贴板只有用户主动“读取车机剪贴板”后才允许回写手机。
 */
class ClipboardBridge(
    context: Context,
    private val sendJson: (JSONObject) -> Boolean,
    private val onStatus: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Volatile so that a write made on one thread is visible to calls made on another.
     */
    @Volatile
    private var isCarClipboardRequestPending = false

    fun sendPhoneClipboard() {
        // Only the first clip item is read, and it is coerced to text. An absent or empty clip
        // ends up as an empty string and is reported as empty.
        val text = clipboard.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(appContext)
            ?.toString()
            .orEmpty()
        if (text.isBlank()) {
            onStatus(appContext.getString(R.string.clipboard_phone_empty))
            return
        }
        // The limit counts UTF-8 bytes, not characters: 11,000 Chinese characters at 3 bytes each
        // make 33,000 bytes, which is over the 32,768 limit.
        val bytes = text.toByteArray(Charsets.UTF_8).size
        if (bytes > MAX_CLIPBOARD_TEXT_BYTES) {
            onStatus(appContext.getString(R.string.clipboard_phone_too_large))
            return
        }
        val json = JSONObject()
            .put("", 1)
            .put("", "clip_set")
            .put("text", text)
            .put("source", "phone")
        val sent = sendJson(json)
        onStatus(appContext.getString(if (sent) R.string.clipboard_phone_sent else R.string.clipboard_connect_first))
    }

    fun requestCarClipboard() {
        // Set before sending so that a reply arriving immediately still finds the request pending.
        isCarClipboardRequestPending = true
        val json = JSONObject()
            .put("", 1)
            .put("", "clip_get")
            .put("source", "phone")
        val sent = sendJson(json)
        if (!sent) isCarClipboardRequestPending = false
        onStatus(appContext.getString(if (sent) R.string.clipboard_car_requested else R.string.clipboard_connect_first))
    }

    fun acceptRemoteClipboard(text: String) {
        // Car text that was never asked for is not written; only a privacy status is shown.
        if (!isCarClipboardRequestPending) {
            onStatus(appContext.getString(R.string.privacy_clipboard_unsolicited))
            return
        }
        isCarClipboardRequestPending = false
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        onStatus(appContext.getString(R.string.privacy_clipboard_applied))
    }

    fun clearPendingRequest() {
        isCarClipboardRequestPending = false
    }

    fun reportRemoteClipboardError(error: String) {
        // Errors that arrive with no pending request are dropped without any status.
        if (!isCarClipboardRequestPending) return
        isCarClipboardRequestPending = false
        val status = when (error) {
            "clipboard_too_large" -> appContext.getString(R.string.clipboard_car_too_large)
            "clipboard_unavailable" -> appContext.getString(R.string.clipboard_car_unavailable)
            else -> appContext.getString(R.string.privacy_clipboard_pull_failed)
        }
        onStatus(status)
    }

    companion object {
        /**
         * 32 × 1024 = 32,768 bytes of UTF-8.
         */
        const val MAX_CLIPBOARD_TEXT_BYTES = 32 * 1024
    }
}
