/*
 * Shows a modal, centred white dialog that asks the user to turn on the hotspot, with Cancel and
 * Open buttons wired to the caller's callbacks. All sizes are derived once from the window's
 * constraints and font scale through AirPushLayoutMetrics, then passed down to the text and
 * buttons. The private button composable draws each pill-shaped button and receives the same
 * metrics object, so its label size follows the same scaling.
 */
package com.brivaza.airpush.feature.networkshare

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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

@Composable
internal fun EnableHotspotDialog(onOpen: () -> Unit, onCancel: () -> Unit) {
    // The back button dismisses through onCancel, but a tap outside the dialog does nothing, so
    // only the two buttons or Back close it. Turning off the platform default width lets the
    // full-size box below see the whole window as its constraints.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Metrics are computed from the box's maxWidth and maxHeight, which are the window
            // size because the box fills the dialog, and from the user's font scale.
            val metrics = AirPushLayoutMetrics.calculate(maxWidth, maxHeight, LocalDensity.current.fontScale)
            val dialogSpec = AirPushDesignSpec.EnableHotspotDialog
            // Sizes are fractions of the available width/height.
            val width = metrics.width(dialogSpec.WIDTH_RATIO)
            val height = metrics.height(dialogSpec.HEIGHT_RATIO)
            val radius = metrics.width(dialogSpec.CORNER_RATIO)
            val padding = metrics.width(dialogSpec.HORIZONTAL_PADDING_RATIO)
            val topPadding = metrics.height(dialogSpec.TOP_PADDING_RATIO)
            val titleBodyGap = metrics.height(dialogSpec.TITLE_BODY_GAP_RATIO)
            val bodyButtonGap = metrics.height(dialogSpec.BODY_BUTTON_GAP_RATIO)
            val buttonHeight = metrics.height(dialogSpec.BUTTON_HEIGHT_RATIO)
            // Horizontal padding is subtracted on both sides. For example, a 300.dp dialog with
            // 24.dp padding leaves 252.dp for the content.
            val contentWidth = width - padding * 2
            // Both buttons and the gap between them are fractions of the content width, so twice
            // BUTTON_WIDTH_RATIO plus BUTTON_GAP_RATIO must stay at or below 1, or the row
            // overflows.
            val buttonWidth = contentWidth * dialogSpec.BUTTON_WIDTH_RATIO
            val buttonGap = contentWidth * dialogSpec.BUTTON_GAP_RATIO

            // The column has a fixed height, so text that needs more room than the ratios allow is
            // not grown to fit. Bottom padding reuses topPadding, which keeps the top and bottom
            // insets equal.
            Column(
                modifier = Modifier
                    .width(width)
                    .height(height)
                    .clip(RoundedCornerShape(radius))
                    .background(Color.White)
                    .padding(start = padding, top = topPadding, end = padding, bottom = topPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title and body use fixed sp sizes, unlike the button labels, which go
                // through metrics.scaledSp.
                Text(
                    text = stringResource(R.string.network_share_enable_hotspot_title),
                    modifier = Modifier.fillMaxWidth(),
                    color = AirPushColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(titleBodyGap))
                Text(
                    text = stringResource(R.string.network_share_enable_hotspot_body),
                    modifier = Modifier.fillMaxWidth(),
                    color = AirPushColors.textSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                // This weighted spacer takes up whatever height is left, which pins the button row
                // to the bottom of the fixed-height column.
                Spacer(modifier = Modifier.weight(1f))
                // The fixed gap follows the flexible spacer. It keeps a minimum distance between
                // the body and the buttons even when no space is left over.
                Spacer(modifier = Modifier.height(bodyButtonGap))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(buttonGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel comes first, so it sits at the start side of the row, and Open sits
                    // at the end.
                    EnableHotspotDialogButton(
                        text = stringResource(R.string.network_share_cancel),
                        width = buttonWidth,
                        height = buttonHeight,
                        background = AirPushColors.dialogCancelBackground,
                        textColor = AirPushColors.dialogCancelText,
                        onClick = onCancel,
                        metrics = metrics,
                    )
                    EnableHotspotDialogButton(
                        text = stringResource(R.string.network_share_open),
                        width = buttonWidth,
                        height = buttonHeight,
                        background = AirPushColors.dialogConfirmBackground,
                        textColor = AirPushColors.dialogConfirmText,
                        onClick = onOpen,
                        metrics = metrics,
                    )
                }
            }
        }
    }
}

@Composable
private fun EnableHotspotDialogButton(
    text: String,
    width: Dp,
    height: Dp,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    metrics: AirPushLayoutMetrics,
) {
    // A remembered source is passed with a null indication, so taps fire onClick without showing a
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label has no width limit or maxLines, so long translated text can spill past the
        // fixed button size.
        Text(
            text = text,
            color = textColor,
            fontSize = metrics.scaledSp(AirPushDesignSpec.EnableHotspotDialog.BUTTON_TEXT_SIZE),
            fontWeight = FontWeight.Medium,
        )
    }
}
