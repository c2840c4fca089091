package com.brivaza.airpush.feature.mine

import android.graphics.ImageDecoder
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes feedback image bytes off the main thread into a bitmap whose longest edge is at most
 * maxEdge. Bytes that do not decode give null, so the caller shows no image.
 */
internal suspend fun decodeFeedbackImage(bytes: ByteArray, maxEdge: Int): ImageBitmap? = withContext(Dispatchers.Default) {
    try {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            require(width > 0 && height > 0)
            // Downscale only; coerceAtLeast(1) keeps extreme ratios valid.
            val scale = minOf(1.0, maxEdge.toDouble() / maxOf(width, height))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetSize(
                (width * scale).toInt().coerceAtLeast(1),
                (height * scale).toInt().coerceAtLeast(1),
            )
        }.asImageBitmap()
    } catch (error: IOException) {
        Log.w("AirPushFeedback", "event=feedback_image_decode_failed type=${error.javaClass.simpleName}")
        null
    } catch (error: IllegalArgumentException) {
        Log.w("AirPushFeedback", "event=feedback_image_decode_failed type=${error.javaClass.simpleName}")
        null
    }
}
