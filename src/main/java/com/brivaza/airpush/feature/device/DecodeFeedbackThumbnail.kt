/*
 * Decodes a copy of a feedback attachment's bytes into a thumbnail, passing 256 to the decoder; a
 * null attachment returns null.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.ui.graphics.ImageBitmap
import com.brivaza.airpush.core.model.FeedbackAttachment

internal suspend fun decodeFeedbackThumbnail(attachment: FeedbackAttachment?): ImageBitmap? {
    return attachment?.let { decodeDeviceFeedbackImage(it.copyBytes(), 256) }
}
