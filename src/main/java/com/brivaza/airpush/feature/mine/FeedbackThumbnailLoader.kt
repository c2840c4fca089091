/*
 * Decodes a copy of an optional feedback attachment's bytes with 256 as the decode argument,
 * returning null at once when there is no attachment.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.ui.graphics.ImageBitmap
import com.brivaza.airpush.core.model.FeedbackAttachment

internal suspend fun loadFeedbackThumbnail(attachment: FeedbackAttachment?): ImageBitmap? {
    val feedbackAttachment = attachment ?: return null
    return decodeFeedbackImage(feedbackAttachment.copyBytes(), 256)
}
