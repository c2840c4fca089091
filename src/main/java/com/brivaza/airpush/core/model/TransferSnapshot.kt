/*
 * Captures a transfer's state at one moment: ids, direction, phase, channel, byte progress and
 * fallback or failure reasons, with most fields nullable.
 */
package com.brivaza.airpush.core.model

data class TransferSnapshot(
    val transferId: String?,
    val traceId: String?,
    val direction: TransferDirection?,
    val phase: TransferPhase,
    val channel: TransferChannel?,
    val displayName: String?,
    val completedBytes: Long,
    val totalBytes: Long,
    val wifiFallbackReason: String?,
    val failureCode: String?
)
