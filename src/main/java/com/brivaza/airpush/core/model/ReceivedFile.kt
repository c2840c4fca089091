/*
 * Records one received file, linked to its transfer by transferId, with size and receipt time.
 */
package com.brivaza.airpush.core.model

data class ReceivedFile(
    val id: String,
    val transferId: String,
    val displayName: String,
    val contentUri: String,
    val mimeType: String,
    val sizeBytes: Long,
    val receivedAtMillis: Long,
)
