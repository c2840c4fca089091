/*
 * Shows a modal storage-permission prompt with a title, a disclosure paragraph and two
 * side-by-side pill buttons, Cancel and Allow, that report the user's choice through the caller's
 * callbacks. StoragePermissionDialog reads the window's size and font scale, turns them into
 * AirPushLayoutMetrics, derives every size from those metrics and passes them down to
 * StoragePermissionDialogButton. The dialog keeps no state of its own and never closes itself, so
 * it stays on screen until the caller stops composing it.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.phone.R

/**
 * Back press and the Cancel button both end in onCancel, so callers see a single cancel path; only
 * the Allow button calls onAllow.
 */
@Composable
fun StoragePermissionDialog(
    onAllow: () -> Unit,
    onCancel: () -> Unit,
) {
    // Taps outside the card are ignored, so the user must pick a button or press back. Turning off
    // the platform default width lets the content span the whole window, so the constraints below
    // reflect the full window size.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The metrics are computed once per layout pass and shared by every size and text size
            // below, including both buttons.
            val metrics = AirPushLayoutMetrics.calculate(
                safeWidth = maxWidth,
                safeHeight = maxHeight,
                fontScale = LocalDensity.current.fontScale,
            )
            // Sizes are fractions of the available screen width / height
            val dialogWidth = metrics.width(0.8933f)
            val dialogHeight = metrics.height(0.2882f)
            val cornerRadius = metrics.width(0.0533f)
            val horizontalPadding = metrics.width(0.064f)
            val topPadding = metrics.height(0.0296f)
            val titleGap = metrics.height(0.0148f)
            val buttonGap = metrics.height(0.0246f)
            val buttonHeight = metrics.height(0.0493f)
            // This is the width left inside the horizontal padding, and the button row shares it.
            val contentWidth = dialogWidth - horizontalPadding * 2
            // 0.4749 twice plus 0.0502 is exactly 1, so the two buttons and the gap fill
            // contentWidth. With 300dp of content, each button is about 142.5dp and the gap about
            // 15.1dp.
            val buttonWidth = contentWidth * 0.4749f
            val buttonGapWidth = contentWidth * 0.0502f

            Column(
                modifier = Modifier
                    .width(dialogWidth)
                    .height(dialogHeight)
                    .clip(RoundedCornerShape(cornerRadius))
                    .background(Color.White)
                    .padding(
                        start = horizontalPadding,
                        top = topPadding,
                        end = horizontalPadding,
                        bottom = topPadding,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.privacy_storage_title),
                    modifier = Modifier.fillMaxWidth(),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(17f),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(titleGap))
                Text(
                    text = stringResource(R.string.privacy_storage_disclosure),
                    modifier = Modifier.fillMaxWidth(),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(14f),
                    textAlign = TextAlign.Center,
                    lineHeight = metrics.scaledSp(20f),
                )
                // The weighted spacer takes whatever height the fixed-height column has left after
                // the texts, which pushes the button row to the bottom edge. The fixed spacer
                // after it keeps at least buttonGap between the text and the buttons.
                Spacer(modifier = Modifier.weight(1f))
                Spacer(modifier = Modifier.height(buttonGap))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(buttonGapWidth),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel comes first in the row, so it sits on the left in left-to-right
                    // layouts.
                    StoragePermissionDialogButton(
                        text = stringResource(R.string.privacy_storage_cancel),
                        width = buttonWidth,
                        height = buttonHeight,
                        background = Color(0xFFF2F3F5),
                        textColor = AirPushColors.textPrimary,
                        onClick = onCancel,
                        metrics = metrics,
                    )
                    StoragePermissionDialogButton(
                        text = stringResource(R.string.privacy_storage_allow),
                        width = buttonWidth,
                        height = buttonHeight,
                        background = AirPushColors.primary,
                        textColor = Color.White,
                        onClick = onAllow,
                        metrics = metrics,
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-size pill button. Its size, colors and metrics come from the dialog, so both
 * buttons match.
 */
@Composable
private fun StoragePermissionDialogButton(
    text: String,
    width: Dp,
    height: Dp,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    metrics: AirPushLayoutMetrics,
) {
    // It is remembered so the same interaction source survives recomposition. With indication set
    // to null, taps show no ripple or press highlight.
    val interactionSource = remember { MutableInteractionSource() }
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends at any
    // button size.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The label keeps its own width and is centered by the Box. It is not limited to one line.
        Text(
            text = text,
            color = textColor,
            fontSize = metrics.scaledSp(15f),
            fontWeight = FontWeight.Medium,
        )
    }
}
