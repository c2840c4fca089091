/*
 * Decodes a copy of a feedback attachment's bytes into a Compose image, passing 2_048 where the
 * thumbnail loader passes 256.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.ui.graphics.ImageBitmap
import com.brivaza.airpush.core.model.FeedbackAttachment

internal suspend fun loadFeedbackPreviewImage(attachment: FeedbackAttachment): ImageBitmap? {
    return decodeFeedbackImage(attachment.copyBytes(), 2_048)
}
