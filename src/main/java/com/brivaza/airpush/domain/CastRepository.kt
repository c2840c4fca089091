/*
 * Controls casting through one interface. A StateFlow publishes the current CastSnapshot. Start,
 * play/pause, seek and stop are suspending commands that each take a trace id and return an
 * OperationResult.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.CastRequest
import com.brivaza.airpush.core.model.CastSnapshot
import com.brivaza.airpush.core.model.OperationResult
import kotlinx.coroutines.flow.StateFlow

interface CastRepository {
    val castState: StateFlow<CastSnapshot>

    suspend fun start(request: CastRequest, traceId: String): OperationResult<Unit>

    /**
     * A single call covers both play and pause, chosen by isPlaying.
     */
    suspend fun setPlaying(isPlaying: Boolean, traceId: String): OperationResult<Unit>

    suspend fun seek(positionMillis: Long, traceId: String): OperationResult<Unit>

    suspend fun stop(traceId: String): OperationResult<Unit>
}
