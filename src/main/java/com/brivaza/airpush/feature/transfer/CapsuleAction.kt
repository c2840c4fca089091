/*
 * Draws one fixed-height, pill-shaped button: a tinted Box with a centred label, and the whole
 * surface is the tap target. Callers supply the colours, the label and an enabled flag. A disabled
 * button is faded and has its click handling turned off.
 */
package com.brivaza.airpush.feature.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pill-shaped dialog button. A disabled button is drawn faded and ignores taps.
 */
@Composable
internal fun CapsuleAction(
    label: String,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Modifier order matters here. alpha wraps everything after it, so the background and the text
    // fade together. RoundedCornerShape(50) means 50 percent of the size, which gives fully round
    // ends at 48 dp high. indication = null, with its own remembered interaction source, means
    // taps show no ripple.
    Box(
        modifier = modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
