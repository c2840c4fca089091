/*
 * Builds two Compose dialogs for disconnecting a device: a confirmation prompt with cancel and
 * disconnect buttons, and a success notice with a check badge. Both dialogs take the full window
 * and measure it with BoxWithConstraints. They pass those bounds and the font scale to
 * AirPushLayoutMetrics.calculate, and the resulting metrics size the card width, padding, gaps and
 * buttons. The caller decides what each callback does and when each dialog shows. The dialogs hold
 * no state of their own.
 */
package com.brivaza.airpush.feature.device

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics

/**
 * A back press and the cancel button both call onCancel. onConfirm runs only from the disconnect
 * button.
 */
@Composable
fun DisconnectConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Platform default width is turned off so the content gets the whole window, and
    // BoxWithConstraints then reports the full screen size. Because clicks outside do not dismiss,
    // a stray tap on the scrim cannot cancel the prompt.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val density = LocalDensity.current
            // The metrics are rebuilt whenever the bounds or the font scale change, so a rotation
            // or a new font size rescales every measurement below.
            val m = AirPushLayoutMetrics.calculate(maxWidth, maxHeight, density.fontScale)
            // The success dialog passes the same 0.78f factor, so both cards end up the same width
            // on a given screen.
            val dialogWidth = m.width(0.78f)

            Column(
                modifier = Modifier
                    .width(dialogWidth)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(horizontal = m.scaledDp(20f), vertical = m.scaledDp(22f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.disconnect_confirm_title),
                    modifier = Modifier.fillMaxWidth(),
                    color = AirPushColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // This gap uses the same scaled 22 as the vertical padding, which keeps the title
                // evenly spaced between the card edge and the buttons.
                Spacer(Modifier.height(m.scaledDp(22f)))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(m.scaledDp(12f)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each button gets weight 1f inside a fillMaxWidth row, so the two split the
                    // space left after the scaled 12 gap equally, whatever their label lengths.
                    DisconnectDialogButton(
                        text = stringResource(R.string.disconnect_confirm_cancel),
                        background = AirPushColors.dialogCancelBackground,
                        textColor = AirPushColors.dialogCancelText,
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        metrics = m,
                    )
                    DisconnectDialogButton(
                        text = stringResource(R.string.disconnect_confirm_action),
                        background = Color(0xFFFF6B70),
                        textColor = Color.White,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        metrics = m,
                    )
                }
            }
        }
    }
}

/**
 * Taps anywhere dismiss it. That includes the scrim, the surrounding box and the card itself, and
 * a back press dismisses it too. The dialog has no buttons.
 */
@Composable
fun DisconnectSuccessDialog(onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The window-filling box is clickable, so a tap anywhere in the window outside the card
        // calls onDismiss.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            val density = LocalDensity.current
            val m = AirPushLayoutMetrics.calculate(maxWidth, maxHeight, density.fontScale)
            // The card has its own clickable, so a tap on the card also dismisses. It shares the
            // 0.78f width factor with the confirmation dialog.
            Column(
                modifier = Modifier
                    .width(m.width(0.78f))
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = m.scaledDp(26f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.disconnect_success_title),
                    color = AirPushColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(m.scaledDp(20f)))
                Box(
                    modifier = Modifier
                        .width(m.scaledDp(48f))
                        .height(m.scaledDp(48f))
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF2E76FE)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "\u2713", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so its weight is applied before the fixed scaled
 * height of 42.
 */
@Composable
private fun DisconnectDialogButton(
    text: String,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier,
    metrics: AirPushLayoutMetrics,
) {
    // RoundedCornerShape(50) means 50 percent corners, which turns the box into a pill at any
    // width. With indication null no ripple is drawn. The interaction source is remembered so it
    // stays the same across recompositions.
    Box(
        modifier = modifier
            .height(metrics.scaledDp(42f))
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label size uses scaledSp, unlike the fixed 16.sp titles, so it follows the same
        // metrics as the button height.
        Text(
            text = text,
            color = textColor,
            fontSize = metrics.scaledSp(15f),
            fontWeight = FontWeight.Medium,
        )
    }
}
