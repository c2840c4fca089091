/*
 * Renders a screen where the user creates a share invitation for a device. The layout frame
 * supplies metrics that scale every size and report whether the screen is in landscape. A centered
 * column stacks the title, a hint, the create button, an optional missing-device warning and an
 * optional spinner. The back navigation is drawn in the same outer box. A tap on the enabled
 * button goes to onCreateShare when one is given; otherwise it is sent as a CreateInvitation
 * action through onAction.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

/**
 * Applied through clip before background and clickable, so both the fill and the press ripple keep
 * this rounded outline.
 */
private val SHARE_BUTTON_SHAPE = RoundedCornerShape(12.dp)

private val SHARE_BUTTON_COLOR = Color(0xFF2E76FE)

@Composable
fun DeviceShareScreen(
    uiState: ShareUiState,
    onAction: (ShareUiAction) -> Unit,
    onBack: () -> Unit,
    deviceId: String? = null,
    onCreateShare: ((String) -> Unit)? = null,
    modifier: Modifier
) {
    AirPushLayoutFrame(modifier.airPushSecondaryPageBackground()) { metrics: AirPushLayoutMetrics ->
        val contentWidth = if (metrics.isLandscape) 0.58f else 0.7973f
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = metrics.scaledDp(if (metrics.isLandscape) 22f else 54f)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.mine_device_share),
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold
                )
                Spacer(
                    modifier = Modifier.height(
                        metrics.scaledDp(if (metrics.isLandscape) 18f else 36f)
                    )
                )

                Text(
                    text = stringResource(R.string.share_create_invitation_hint),
                    modifier = Modifier.fillMaxWidth(contentWidth),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(14f),
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(24f)))

                // A null, empty or whitespace-only id all count as not ready, so an id of "  "
                // dims the button and shows the warning.
                val deviceReady = !deviceId.isNullOrBlank()
                Box(
                    modifier = Modifier
                        .fillMaxWidth(contentWidth)
                        .height(metrics.scaledDp(48f))
                        .clip(SHARE_BUTTON_SHAPE)
                        .background(SHARE_BUTTON_COLOR.copy(alpha = if (deviceReady && !uiState.isLoading) 1f else 0.45f))
                        .clickable(
                            enabled = deviceReady && !uiState.isLoading,
                            onClick = {
                                deviceId?.let { id ->
                                    if (onCreateShare != null) {
                                        onCreateShare(id)
                                    } else {
                                        onAction(ShareUiAction.CreateInvitation(id))
                                    }
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.share_create_invitation),
                        color = Color.White,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Medium
                    )
                }

                // Depends only on the device id, so a missing device and a loading state can show
                // the warning and the spinner at the same time.
                if (!deviceReady) {
                    Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
                    Text(
                        text = stringResource(R.string.share_device_required),
                        modifier = Modifier.fillMaxWidth(contentWidth),
                        color = Color(0xFFFF7070),
                        fontSize = metrics.scaledSp(12f),
                        textAlign = TextAlign.Center
                    )
                }

                // While loading, the button above is dimmed and disabled and this spinner is shown
                // beneath it.
                if (uiState.isLoading) {
                    Spacer(modifier = Modifier.height(metrics.scaledDp(20f)))
                    CircularProgressIndicator(
                        modifier = Modifier.size(metrics.scaledDp(28f)),
                        color = AirPushColors.primary,
                        strokeWidth = 2.dp
                    )
                }
            }
            // Declared after the column, so it is drawn over the content at the box's top-start
            // corner. Its own status bar padding keeps it below the status bar.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.Unspecified,
                Modifier.statusBarsPadding()
            )
        }
    }
}
