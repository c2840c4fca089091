/*
 * Models a transfer's lifecycle as a sealed set of states, so a when over it can be exhaustive;
 * Running reports progress as completedBytes out of totalBytes.
 */
package com.brivaza.airpush.core.model

sealed interface TransferState {
    data object Idle : TransferState

    data class Preparing(
        val transferId: String,
        val direction: TransferDirection,
        val displayName: String,
        val totalBytes: Long,
    ) : TransferState

    /**
     * Lists the offered files with their combined size, and carries neither direction nor channel.
     */
    data class AwaitingAcceptance(
        val transferId: String,
        val files: List<TransferFile>,
        val totalBytes: Long,
    ) : TransferState

    data class Running(
        val transferId: String,
        val direction: TransferDirection,
        val channel: TransferChannel,
        val displayName: String,
        val completedBytes: Long,
        val totalBytes: Long,
    ) : TransferState

    data class Completed(
        val transferId: String,
        val direction: TransferDirection,
        val channel: TransferChannel,
        val files: List<TransferFile>,
    ) : TransferState

    data class Cancelled(
        val transferId: String,
        val direction: TransferDirection,
        val errorCode: String,
    ) : TransferState

    /**
     * This is the only state whose transferId and direction may be null, so readers must handle
     * their absence.
     */
    data class Failed(
        val transferId: String?,
        val direction: TransferDirection?,
        val errorCode: String,
    ) : TransferState
}
