/*
 * Describes an incoming offer by transfer and trace ids, its files and total byte count.
 */
package com.brivaza.airpush.core.model

data class IncomingTransferOffer(
    val transferId: String,
    val traceId: String,
    val files: List<TransferFile>,
    val totalBytes: Long
)
