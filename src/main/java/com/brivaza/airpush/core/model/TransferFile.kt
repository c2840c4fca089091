/*
 * Describes a file to transfer by name, MIME type and size in bytes.
 */
package com.brivaza.airpush.core.model

data class TransferFile(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long
)
