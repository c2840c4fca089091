/*
 * Models what a transfer sends: either a content item with its name, MIME type and size, or plain
 * text.
 */
package com.brivaza.airpush.core.model

sealed interface TransferSource {
    data class ContentUri(
        val uri: String,
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long,
    ) : TransferSource

    data class Text(
        val value: String,
    ) : TransferSource
}
