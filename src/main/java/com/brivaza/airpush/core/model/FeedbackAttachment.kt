/*
 * Holds a JPEG or PNG image, checked at construction, with its bytes copied both in and out.
 */
package com.brivaza.airpush.core.model

class FeedbackAttachment(
    val sourceUri: String,
    val contentType: String,
    encodedBytes: ByteArray,
) {
    /**
     * Copying here means later changes to the caller's array cannot get past the size check.
     */
    private val imageBytes: ByteArray = encodedBytes.copyOf()

    init {
        require(sourceUri.isNotBlank())
        require(contentType == "image/jpeg" || contentType == "image/png")
        // Non-empty and at most 2 MiB.
        require(imageBytes.size in 1..2_097_152)
    }

    val sizeBytes: Int
        get() = imageBytes.size

    fun copyBytes(): ByteArray = imageBytes.copyOf()
}
