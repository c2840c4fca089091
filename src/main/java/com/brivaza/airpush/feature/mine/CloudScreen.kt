/*
 * Draws the cloud binding page: a title, a white rounded card showing whether this device is bound
 * to the cloud, its device id if known, and a button that starts binding. All state comes from
 * ShareUiState; the screen keeps no state of its own apart from a remembered click handler. The
 * button is dimmed and disabled while a request is loading or once binding is done. A tap goes to
 * onRequestCloudBinding if one is given, and otherwise sends ShareUiAction.RequestCloudBinding
 * with phoneName through onAction. A back control is drawn on top of the content.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

@Composable
internal fun CloudScreen(
    uiState: ShareUiState,
    phoneName: String,
    onAction: (ShareUiAction) -> Unit,
    onBack: () -> Unit,
    onRequestCloudBinding: (() -> Unit)? = null,
    modifier: Modifier,
) {
    val binding = uiState.cloudBinding
    // A null cloudBinding counts as unbound, so an empty state shows the unbound text and an
    // enabled button, unless a load is running.
    val isBound = binding?.isBound == true
    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        val cardWidthFraction = if (metrics.isLandscape) 0.58f else 0.7973f
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.mine_cloud),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 18f else 32f)))
                // Modifier order matters here: the shadow comes before clip so it is not cut off,
                // the background comes after clip so it takes the rounded shape, and padding comes
                // last so it sits inside the white area.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(cardWidthFraction)
                        .dropShadow(CLOUD_CARD_SHAPE, CLOUD_CARD_SHADOW)
                        .clip(CLOUD_CARD_SHAPE)
                        .background(Color.White)
                        .padding(horizontal = metrics.scaledDp(18f), vertical = metrics.scaledDp(20f)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(
                            if (isBound) R.string.cloud_status_bound else R.string.cloud_status_unbound,
                        ),
                        color = if (isBound) Color(0xFF24B36B) else AirPushColors.textPrimary,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Medium,
                    )
                    // The id line and the spacer above it appear only for a non-null id with
                    // visible characters, so an id of only spaces shows nothing.
                    binding?.deviceId?.takeIf { it.isNotBlank() }?.let { deviceId ->
                        Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                        Text(
                            text = stringResource(R.string.cloud_device_id, deviceId),
                            color = AirPushColors.textSecondary,
                            fontSize = metrics.scaledSp(12f),
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(modifier = Modifier.height(metrics.scaledDp(10f)))
                    Text(
                        text = stringResource(R.string.cloud_binding_hint),
                        color = AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(13f),
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(24f)))
                // The button is enabled only when nothing is loading and the device is unbound.
                // For example, isLoading=false and isBound=false gives enabled; either one true
                // disables it.
                val enabled = !uiState.isLoading && !isBound
                // The keys are the two callbacks and phoneName, so a changed phone name builds a
                // new lambda instead of sending the old name captured earlier.
                val onClick = remember(onRequestCloudBinding, onAction, phoneName) {
                    {
                        // An external onRequestCloudBinding takes over completely; the action is
                        // then not sent through onAction.
                        if (onRequestCloudBinding != null) {
                            onRequestCloudBinding.invoke()
                        } else {
                            onAction(ShareUiAction.RequestCloudBinding(phoneName))
                        }
                        Unit
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth(cardWidthFraction)
                        .height(metrics.scaledDp(48f))
                        .clip(CLOUD_BUTTON_SHAPE)
                        .background(CLOUD_BUTTON_COLOR.copy(alpha = if (enabled) 1f else 0.45f))
                        .clickable(enabled = enabled, onClick = onClick),
                    contentAlignment = Alignment.Center,
                ) {
                    // While a request for an unbound device is loading, the label still reads as a
                    // request, because only isBound changes it.
                    Text(
                        text = stringResource(
                            if (isBound) R.string.cloud_already_bound else R.string.cloud_request_binding,
                        ),
                        color = Color.White,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Medium,
                    )

                }
                // The spinner and its spacer are added below the button only during loading, so
                // the column grows by their height while a request runs.
                if (uiState.isLoading) {
                    Spacer(modifier = Modifier.height(metrics.scaledDp(20f)))
                    CircularProgressIndicator(
                        color = AirPushColors.primary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(metrics.scaledDp(28f)),
                    )
                }
            }
            // This is the Box's second child, so it is drawn over the column. Status bar padding
            // keeps it clear of the status bar, as the column's padding does.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.Unspecified,
                Modifier.statusBarsPadding(),
            )
        }
    }
}

private val CLOUD_CARD_SHAPE = RoundedCornerShape(10.dp)
/**
 * The card's shadow has a 4 dp downward offset and a 2 dp spread, so it shows more below the card
 * than above it.
 */
private val CLOUD_CARD_SHADOW = Shadow(
    radius = 11.2f.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)
private val CLOUD_BUTTON_SHAPE = RoundedCornerShape(12.dp)
private val CLOUD_BUTTON_COLOR = Color(0xFF2E76FE)
