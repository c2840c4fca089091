/*
 * Draws the primary action button of the account pages as a scaled 48-unit pill. It has the same
 * height and corner radius as the input fields, so they line up in a column.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * Solid fill; the disabled state reuses it at 0.45 alpha rather than a separate colour.
 */
private val ACCOUNT_BUTTON_COLOR = Color(0xFF2E76FE)

/**
 * The full-width pill button of the account pages. A disabled button is drawn faded and ignores
 * taps, so it looks disabled exactly when it is.
 */
@Composable
internal fun AccountPrimaryButton(
    metrics: AirPushLayoutMetrics,
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // press ripple follow the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.scaledDp(48f))
            .clip(RoundedCornerShape(metrics.scaledDp(24f)))
            .background(ACCOUNT_BUTTON_COLOR.copy(alpha = if (enabled) 1f else 0.45f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only the fill fades when disabled; the label keeps full white.
        Text(text, color = Color.White, fontSize = metrics.scaledSp(16f), fontWeight = FontWeight.Medium)
    }
}
