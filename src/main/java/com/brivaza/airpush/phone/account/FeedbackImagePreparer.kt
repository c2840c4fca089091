/*
 * Turns a user-supplied JPEG or PNG into re-encoded bytes of at most 2 MiB, or null when the image
 * is rejected. prepare reads the stream through readBoundedImage and checks its leading bytes with
 * hasMatchingSignature. It then decodes with ImageDecoder, downscaling to the edge and pixel
 * limits, and copies the result onto a fresh ARGB_8888 bitmap. Encoding goes into a
 * BoundedImageOutputStream up to three times, shrinking the bitmap between tries. ensureActive
 * runs between stages; anything it throws propagates, and the finally blocks still recycle the
 * bitmaps.
 */
package com.brivaza.airpush.phone.account

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

internal object FeedbackImagePreparer {
    fun prepare(
        input: InputStream,
        contentType: String,
        ensureActive: () -> Unit,
    ): ByteArray? {
        // Null here means the stream was empty or longer than MAX_IMAGE_BYTES.
        val originalImage = readBoundedImage(input, ensureActive) ?: return null
        if (!hasMatchingSignature(originalImage, contentType)) {
            return null
        }

        ensureActive()
        val source = ImageDecoder.createSource(ByteBuffer.wrap(originalImage))
        val decodedBitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            ensureActive()
            // A failed require throws instead of returning null, so a payload whose bytes pass the
            // signature check but decode as another type ends in an exception.
            require(info.mimeType == contentType)
            // Positive sizes keep both divisions in the scale finite; the pixel product is taken
            // as Long so large dimensions cannot overflow Int.
            require(info.size.width > 0 && info.size.height > 0)
            // Downscale so that neither the edge nor the pixel count limit is exceeded.
            val scale = min(
                1.0,
                min(
                    MAX_IMAGE_EDGE.toDouble() / maxOf(info.size.width, info.size.height),
                    sqrt(MAX_IMAGE_PIXELS.toDouble() / (info.size.width.toLong() * info.size.height)),
                ),
            )

            // A software allocation is needed so the decoded bitmap can be drawn onto the software
            // Canvas below.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            // Example: 8000x6000 gives an edge ratio of 0.512 and a pixel ratio of about 0.2956,
            // so the target is 2364x1773 after truncation. The floor of 1 keeps extreme aspect
            // ratios from reaching zero.
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
        }

        // The copy is opaque for JPEG and keeps alpha only for PNG; the decoded bitmap is recycled
        // even if createBitmap or ensureActive throws.
        var preparedBitmap = try {
            ensureActive()
            Bitmap
                .createBitmap(decodedBitmap.width, decodedBitmap.height, Bitmap.Config.ARGB_8888)
                .also { bitmap ->
                    bitmap.setHasAlpha(contentType == MIME_PNG)
                    Canvas(bitmap).drawBitmap(decodedBitmap, 0f, 0f, null)
                }
        } finally {
            decodedBitmap.recycle()
        }

        try {
            repeat(MAX_ENCODING_ATTEMPTS) { attempt ->
                ensureActive()
                val output = BoundedImageOutputStream(MAX_IMAGE_BYTES)
                val format = if (contentType == MIME_PNG) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                // Attempts 0 and 1 use quality 90 and the last uses 85; PNG is lossless, so only
                // resizing shrinks it.
                val quality = when {
                    attempt == 2 -> 85
                    else -> 90
                }

                if (!preparedBitmap.compress(format, quality, output)) {
                    Log.w(TAG, "event=feedback_image_prepare_failed type=encode")
                    return null
                }

                ensureActive()
                // Null means the encoder overran the limit, which moves on to the next attempt.
                val preparedBytes = output.completeBytes()
                if (preparedBytes != null) {
                    return preparedBytes
                }

                // Resizing happens only when another attempt remains, for example 2000x1500 to
                // 1700x1275 to 1445x1084.
                if (attempt + 1 < MAX_ENCODING_ATTEMPTS) {
                    val resizedWidth =
                        (preparedBitmap.width * RESIZE_RATIO).roundToInt().coerceAtLeast(1)
                    val resizedHeight =
                        (preparedBitmap.height * RESIZE_RATIO).roundToInt().coerceAtLeast(1)
                    val downscaledBitmap =
                        Bitmap.createScaledBitmap(preparedBitmap, resizedWidth, resizedHeight, true)
                    // createScaledBitmap can hand back the same instance, which must not be
                    // recycled while still in use.
                    if (downscaledBitmap != preparedBitmap) {
                        preparedBitmap.recycle()
                        preparedBitmap = downscaledBitmap
                    }
                }
            }
        } finally {
            preparedBitmap.recycle()
        }

        // Reached only after all three encodings exceeded MAX_IMAGE_BYTES.
        Log.w(TAG, "event=feedback_image_prepare_failed type=output_limit")
        return null
    }

    private fun readBoundedImage(
        input: InputStream,
        ensureActive: () -> Unit,
    ): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)

        while (true) {
            ensureActive()
            // Reads stop one byte past the limit, so an oversized stream is detected without
            // buffering more than MAX_IMAGE_BYTES + 1 bytes.
            val remainingCapacity = MAX_IMAGE_BYTES + 1 - output.size()
            val readLimit = min(buffer.size, remainingCapacity)
            val count = input.read(buffer, 0, readLimit)
            if (count == -1) break
            if (count == 0) continue

            if (output.size() + count > MAX_IMAGE_BYTES) {
                Log.w(TAG, "event=feedback_image_prepare_failed type=input_limit")
                return null
            }

            output.write(buffer, 0, count)
        }

        // An empty stream yields null.
        return output.toByteArray().takeIf(ByteArray::isNotEmpty)
    }

    /**
     * Compares the leading bytes with the fixed signature of the declared type; any other content
     * type is rejected.
     */
    private fun hasMatchingSignature(bytes: ByteArray, contentType: String): Boolean =
        when (contentType) {
            MIME_JPEG -> {
                bytes.size >= 3 &&
                    bytes[0] == 0xFF.toByte() &&
                    bytes[1] == 0xD8.toByte() &&
                    bytes[2] == 0xFF.toByte()
            }

            MIME_PNG -> {
                bytes.size >= 8 &&
                    bytes.copyOfRange(0, 8).contentEquals(
                        byteArrayOf(
                            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
                        ),
                    )
            }

            else -> false
        }

    /**
     * Once a write would pass maximumBytes, the stream stays in the exceeded state, drops all
     * later writes, and completeBytes returns null.
     */
    private class BoundedImageOutputStream(
        private val maximumBytes: Int,
    ) : OutputStream() {
        private val output = ByteArrayOutputStream()
        private var hasExceededLimit = false

        override fun write(value: Int) {
            if (hasExceededLimit) return
            if (output.size() >= maximumBytes) {
                hasExceededLimit = true
                return
            }

            output.write(value)
        }

        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            if (hasExceededLimit) return
            // Comparing against the remaining room avoids overflow; a write that exactly fills the
            // limit is accepted.
            if (length > maximumBytes - output.size()) {
                hasExceededLimit = true
                return
            }

            output.write(buffer, offset, length)
        }

        fun completeBytes(): ByteArray? =
            if (hasExceededLimit) {
                null
            } else {
                output.toByteArray().takeIf(ByteArray::isNotEmpty)
            }
    }

    /**
     * Caps both the raw input and each encoded output.
     */
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    private const val MAX_IMAGE_EDGE = 4_096
    private const val MAX_IMAGE_PIXELS = 4L * 1024L * 1024L
    private const val MAX_ENCODING_ATTEMPTS = 3
    private const val RESIZE_RATIO = 0.85f
    private const val MIME_JPEG = "image/jpeg"
    private const val MIME_PNG = "image/png"
    private const val TAG = "AirPushFeedback"
}
