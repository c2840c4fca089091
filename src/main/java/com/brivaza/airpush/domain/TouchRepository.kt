/*
 * Declares session-based touch input: entering and exiting a session, and sending text, gestures
 * or handwriting. Every call takes a trace ID.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.TouchGesture
import kotlin.Unit

interface TouchRepository {
    suspend fun enterSession(traceId: String): OperationResult<Unit>

    /**
     * Unlike the other calls it returns no result, so callers have nothing to check.
     */
    suspend fun exitSession(traceId: String)

    suspend fun sendText(text: String, traceId: String): OperationResult<Unit>

    suspend fun sendGesture(gesture: TouchGesture, traceId: String): OperationResult<Unit>

    suspend fun sendHandwriting(
        document: HandwritingDocument,
        traceId: String,
    ): OperationResult<Unit>
}
