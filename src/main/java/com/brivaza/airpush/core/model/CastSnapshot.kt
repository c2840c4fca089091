/*
 * Immutable cast state at one moment; trace id, title and failure code may be null.
 */
package com.brivaza.airpush.core.model

data class CastSnapshot(
    val traceId: String?,
    val phase: CastPhase,
    val title: String?,
    val positionMillis: Long,
    val durationMillis: Long,
    val failureCode: String?,
)
