/*
 * Decodes a copy of a feedback attachment's bytes into a preview bitmap, passing 2048 to the
 * shared decoder.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.ui.graphics.ImageBitmap
import com.brivaza.airpush.core.model.FeedbackAttachment

internal suspend fun decodeFeedbackImagePreview(attachment: FeedbackAttachment): ImageBitmap? {
    return decodeDeviceFeedbackImage(attachment.copyBytes(), 2048)
}
