/*
 * Implements TouchRepository by turning touch gestures, text and handwriting documents into
 * versioned JSON messages (field "v" is 1, "t" is the type) and sending them over
 * AirPushDeviceLink. enterSession records a trace id and a captured sender under stateLock and
 * makes touch visible on the session coordinator and GPS controller. Gesture and text sends are
 * accepted only for that trace and go through the stored sender. Handwriting needs no session and
 * captures its own sender per call. exitSession and prepareForConnectionChange both end the
 * session through finishTouchSession, which releases a held touch, hides the cursor and clears the
 * shared state.
 */
package com.brivaza.airpush.devicelink

import android.util.Log

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationFailure
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TouchGestureType
import com.brivaza.airpush.domain.TouchRepository

import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal class DeviceLinkTouchRepository(
    private val sessionCoordinator: SessionCoordinator,
    private val gpsController: DeviceLinkGpsController,
    private val ioDispatcher: CoroutineDispatcher,
) : TouchRepository {
    private companion object {
        /**
         * Keeps only the low 24 bits of a color, dropping any alpha byte; for example 0xFF112233
         * becomes 0x112233 and formats as "#112233".
         */
        const val RGB_MASK = 0xFFFFFF
        const val ERROR_CONTROL_LINK_UNAVAILABLE = "control_link_unavailable"
        const val ERROR_INVALID_TRACE = "invalid_trace"
        const val ERROR_TOUCH_NOT_ACTIVE = "touch_not_active"
        const val ERROR_TEXT_EMPTY = "text_empty"
        const val ERROR_INVALID_DOCUMENT = "invalid_handwriting_document"

        const val TAG = "AirPushTouch"
        /**
         * A single stroke with fewer points than this makes the whole document invalid.
         */
        const val MIN_DOCUMENT_STROKE_POINTS = 2
    }

    /**
     * Guards activeTraceId, activeSender and isGestureDown together, so a send and its state
     * update happen against the same session the trace check saw.
     */
    private val stateLock = Any()
    private var activeTraceId: String? = null
    /**
     * Captured once at enterSession; gestures and text reuse it instead of capturing a new sender
     * per call.
     */
    private var activeSender: ((JSONObject) -> Boolean)? = null
    private var isGestureDown = false

    override suspend fun enterSession(traceId: String): OperationResult<Unit> =
        withContext(ioDispatcher) {
            // A blank trace is a non-retryable failure, while link problems below are reported as
            // retryable.
            if (traceId.isBlank()) return@withContext failure(ERROR_INVALID_TRACE, false)
            if (!AirPushDeviceLink.isConnected()) {
                return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
            }
            // The link can drop between the isConnected check and capture, so a null sender maps
            // to the same retryable failure.
            val sender = AirPushDeviceLink.captureSender()
                ?: return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)

            // Overwrites any earlier trace and sender and resets the held-touch flag for the new
            // session.
            synchronized(stateLock) {
                activeTraceId = traceId
                activeSender = sender
                isGestureDown = false
                sessionCoordinator.setTouchVisible(true)
                gpsController.setTouchVisible(true)
            }
            OperationResult.Success(Unit)
        }

    override suspend fun sendGesture(
        gesture: TouchGesture,
        traceId: String,
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        // Early rejection before building the message; the locked block rechecks because the
        // session may end in between.
        if (!isActiveTrace(traceId)) {
            return@withContext failure(ERROR_TOUCH_NOT_ACTIVE, false)
        }
        val message = gestureMessage(gesture).put("trace_id", traceId)
        // Sending while holding the lock keeps the send and the isGestureDown update atomic with
        // respect to finishTouchSession, which takes the same lock.
        val delivered = synchronized(stateLock) {
            if (activeTraceId != traceId || !AirPushDeviceLink.isConnected()) {
                false
            } else {
                // A null sender and a false return both count as not delivered.
                val done = activeSender?.invoke(message) == true
                // Track whether a touch is held so exiting the session can release it.
                if (done && gesture.type == TouchGestureType.DOWN) isGestureDown = true
                // The flag changes only on confirmed delivery, so a failed UP leaves it set and
                // session exit still sends touch_up.
                if (done && gesture.type == TouchGestureType.UP) isGestureDown = false
                done
            }
        }
        // A trace mismatch found under the lock is reported as control_link_unavailable, not
        // touch_not_active.
        if (delivered) OperationResult.Success(Unit)
        else failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
    }

    override suspend fun sendHandwriting(
        document: HandwritingDocument,
        traceId: String,
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        if (traceId.isBlank()) return@withContext failure(ERROR_INVALID_TRACE, false)
        if (!AirPushDeviceLink.isConnected()) {
            return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
        }
        if (!isValidDocument(document)) {
            return@withContext failure(ERROR_INVALID_DOCUMENT, false)
        }
        // Uses a fresh sender rather than activeSender, and sends without taking stateLock.
        val sender = AirPushDeviceLink.captureSender()
            ?: return@withContext failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)

        val message = handwritingMessage(document, traceId)
        // UTF-8 size of the serialized JSON, used only in the log lines.
        val bytes = message.toString().toByteArray(Charsets.UTF_8).size
        Log.i(TAG, "event=handwriting_send_start trace_id=$traceId bytes=$bytes")
        // Connection is rechecked just before sending, since validation and message building ran
        // after the earlier check.
        val delivered = AirPushDeviceLink.isConnected() && sender(message)
        if (delivered) {
            Log.i(TAG, "event=handwriting_send_completed trace_id=$traceId bytes=$bytes")
            OperationResult.Success(Unit)
        } else {
            Log.w(
                TAG,
                "event=handwriting_send_failed trace_id=$traceId reason=$ERROR_CONTROL_LINK_UNAVAILABLE",
            )
            failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
        }
    }

    override suspend fun sendText(
        text: String,
        traceId: String,
    ): OperationResult<Unit> = withContext(ioDispatcher) {
        if (!isActiveTrace(traceId)) return@withContext failure(ERROR_TOUCH_NOT_ACTIVE, false)
        // Whitespace-only text is rejected as empty.
        if (text.isBlank()) return@withContext failure(ERROR_TEXT_EMPTY, false)
        val message = JSONObject()
            .put("v", 1)
            .put("t", "touch_text")
            .put("trace_id", traceId)
            .put("text", text)
        // Same recheck-under-lock pattern as sendGesture, but with no held-touch tracking.
        val sent = synchronized(stateLock) {
            if (activeTraceId != traceId || !AirPushDeviceLink.isConnected()) {
                false
            } else {
                activeSender?.invoke(message) == true
            }
        }
        if (sent) OperationResult.Success(Unit) else failure(ERROR_CONTROL_LINK_UNAVAILABLE, true)
    }

    override suspend fun exitSession(traceId: String) = withContext(ioDispatcher) {
        val sender = synchronized(stateLock) {
            // Only the session's own trace can end it; any other trace returns without sending or
            // changing state.
            if (activeTraceId != traceId) return@withContext
            activeSender
        }
        // finishTouchSession rechecks the trace under the lock, so if a concurrent exit or
        // connection change already cleared the session this does nothing.
        finishTouchSession(traceId, sender)
    }

    // Ends the active touch session through the old connection's sender before the connection changes.
    suspend fun prepareForConnectionChange(sendToOldConnection: (JSONObject) -> Boolean) {
        withContext(ioDispatcher) {
            // With no active session there is nothing to end.
            val traceId = synchronized(stateLock) { activeTraceId } ?: return@withContext
            finishTouchSession(traceId, sendToOldConnection)
        }
    }

    /**
     * Uses the sender passed in, which for connection changes is the old connection's rather than
     * activeSender.
     */
    private fun finishTouchSession(traceId: String, sender: ((JSONObject) -> Boolean)?) {
        synchronized(stateLock) {
            if (activeTraceId != traceId) return
            try {
                // Sends touch_up only when a delivered DOWN has no delivered UP after it.
                if (isGestureDown) {
                    val upMessage = JSONObject().put("v", 1).put("t", "touch_up")
                        .put("trace_id", traceId)
                    // Send results are ignored; a null sender skips both messages but state is
                    // still cleared.
                    sender?.invoke(upMessage)
                }
                val hideMessage = JSONObject().put("v", 1).put("t", "cursor_hide")
                    .put("trace_id", traceId)
                sender?.invoke(hideMessage)
            } catch (e: Exception) {
                // Only the exception type is logged, and the finally block still runs.
                Log.w(TAG, "event=touch_exit_failed trace_id=$traceId error_type=${e.javaClass.simpleName}")
            } finally {
                // Clears state and hides touch on both controllers whether the sends succeed,
                // return false or throw.
                activeTraceId = null
                activeSender = null
                isGestureDown = false
                sessionCoordinator.setTouchVisible(false)
                gpsController.setTouchVisible(false)
            }
        }
    }

    private fun gestureMessage(gesture: TouchGesture): JSONObject {
        val message = JSONObject().put("v", 1)
        // Every branch sets "t"; only MOVE, MOUSE_MOVE and SCROLL add dx and dy, and only PINCH
        // adds scale.
        when (gesture.type) {
            TouchGestureType.DOWN -> message.put("t", "touch_down")
            TouchGestureType.UP -> message.put("t", "touch_up")
            TouchGestureType.MOVE -> message.put("t", "touch_move")
                .put("dx", gesture.deltaX).put("dy", gesture.deltaY)
            TouchGestureType.TAP -> message.put("t", "touch_tap")
            TouchGestureType.DOUBLE_TAP -> message.put("t", "touch_double_tap")
            TouchGestureType.MOUSE_MOVE -> message.put("t", "mouse_move")
                .put("dx", gesture.deltaX).put("dy", gesture.deltaY)
            TouchGestureType.MOUSE_TAP -> message.put("t", "mouse_tap")
            TouchGestureType.SCROLL -> message.put("t", "touch_scroll")
                .put("dx", gesture.deltaX).put("dy", gesture.deltaY)
            TouchGestureType.PINCH -> message.put("t", "touch_pinch").put("scale", gesture.scale)
            // Only the sign of deltaX is sent: zero or positive gives 1, negative gives -1, so
            // deltaX -3.5 sends dir -1.
            TouchGestureType.KNOB -> message.put("t", "knob")
                .put("dir", if (gesture.deltaX >= 0f) 1 else -1)
            TouchGestureType.KNOB_PRESS -> message.put("t", "knob_press")
            TouchGestureType.BACK -> message.put("t", "touch_back")
            TouchGestureType.HOME -> message.put("t", "key_home")
            TouchGestureType.RECENTS -> message.put("t", "key_recents")
            TouchGestureType.CURSOR_HIDE -> message.put("t", "cursor_hide")
        }
        return message
    }

    /**
     * All three sizes must be positive and every stroke needs at least two points; rejecting an
     * empty stroke list also keeps strokes.last() in handwritingMessage from throwing.
     */
    private fun isValidDocument(document: HandwritingDocument): Boolean =
        document.canvasWidthPixels > 0 &&
            document.canvasHeightPixels > 0 &&
            document.baseWidthPixels > 0 &&
            document.strokes.isNotEmpty() &&
            document.strokes.all { it.points.size >= MIN_DOCUMENT_STROKE_POINTS }

    /**
     * Builds parallel arrays indexed by stroke: strokes holds flattened x,y pairs, colors one hex
     * string per stroke, wpts one width per point; points (10,20) width 0 and (30,40) width 3 give
     * [10,20,30,40] and widths [1,3].
     */
    private fun handwritingMessage(document: HandwritingDocument, traceId: String): JSONObject {
        val strokes = JSONArray()
        val strokeColors = JSONArray()
        val pointWidths = JSONArray()
        document.strokes.forEach { stroke ->
            val points = JSONArray()
            val widths = JSONArray()
            stroke.points.forEach { point ->
                points.put(point.xPixel)
                points.put(point.yPixel)
                // Widths below 1 are raised to 1.
                widths.put(point.widthPixel.coerceAtLeast(1))
            }
            strokes.put(points)
            strokeColors.put(
                String.format(Locale.US, "#%06X", stroke.colorRgb and RGB_MASK)
            )
            pointWidths.put(widths)
        }
        // The top-level color is the last stroke's color, alongside the per-stroke colors array.
        val color = document.strokes.last().colorRgb and RGB_MASK
        return JSONObject()
            .put("v", 1)
            .put("t", "handwrite")
            .put("trace_id", traceId)
            .put("w", document.canvasWidthPixels)
            .put("h", document.canvasHeightPixels)
            .put("pw", document.baseWidthPixels)
            .put("color", String.format(Locale.US, "#%06X", color))
            .put("strokes", strokes)
            .put("colors", strokeColors)
            .put("wpts", pointWidths)
    }

    /**
     * A blank trace never counts as active, and the lock is taken only for non-blank traces.
     */
    private fun isActiveTrace(traceId: String): Boolean =
        traceId.isNotBlank() && synchronized(stateLock) { activeTraceId == traceId }

    /**
     * canRetry is true for link problems and false for input or session errors.
     */
    private fun failure(code: String, canRetry: Boolean): OperationResult.Failure =
        OperationResult.Failure(OperationFailure(code, canRetry))
}
