/*
 * Shows the firmware status of the selected device and lets the user open the system update when a
 * newer version exists. On entering composition it asks for an update check. It then reacts to
 * each new effect, keyed by effectSequence, by filling two local states, updateInfo and
 * statusMessage. Those two states choose what the version card draws: a spinner or a status badge,
 * the release date, the open-update button and a red status line. The header, the device summary
 * card and the shared shape, shadow and width constants give both cards the same look.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.designsystem.R as DesignR
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.DeviceSoftwareUpdateInfo

@Composable
fun DeviceFirmwareUpdateScreen(
    deviceUiState: DeviceUiState,
    isChecking: Boolean,
    latestEffect: DeviceSettingsUiEffect?,
    effectSequence: Int,
    onCheckUpdate: () -> Unit,
    onOpenSystemUpdate: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Resources are read here because the handler below runs in a coroutine, where the composable
    // stringResource cannot be called.
    val resources = LocalResources.current
    // Starts as null and stays null until a SoftwareUpdateAvailable event arrives. While null, the
    // card shows the unavailable text and no button. It is held with remember, so it is lost when
    // the screen leaves composition.
    var updateInfo by remember { mutableStateOf<DeviceSoftwareUpdateInfo?>(null) }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // The constant key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onCheckUpdate() }

    // Keyed on effectSequence and not on the effect itself, so a new effect is handled only when
    // the sequence number changes. Delivering an equal effect again still needs a new number. The
    // block also runs once on first composition with whatever latestEffect holds at that moment.
    LaunchedEffect(effectSequence) {
        // Copying the parameter into a local value lets the when branches smart-cast it.
        when (val effect = latestEffect) {
            is DeviceSettingsUiEffect.RenderEvent -> when (val event = effect.event) {
                is DeviceSettingEvent.SoftwareUpdateAvailable -> {
                    // Fresh update info also clears any earlier status message, so an old failure
                    // text does not stay under new data.
                    updateInfo = event.updateInfo
                    statusMessage = null
                }

                is DeviceSettingEvent.SystemUpdateOpened -> {
                    // Both the success and the failure of opening the system update go into
                    // statusMessage, so either one is drawn in the same red text below.
                    statusMessage = resources.getString(
                        if (event.isSuccess) {
                            R.string.device_firmware_opened
                        } else {
                            R.string.device_firmware_open_failed
                        },
                    )
                }

                else -> Unit
            }

            is DeviceSettingsUiEffect.ShowFailure -> {
                // Every ShowFailure is shown as a failed check, whatever action caused it.
                // updateInfo is left as it is, so earlier results stay on screen above the
                // message.
                statusMessage = resources.getString(R.string.device_firmware_check_failed)
            }

            else -> Unit
        }
    }

    // Every size on this screen goes through metrics. statusBarsPadding comes after
    // verticalScroll, so the status-bar inset belongs to the scrolling content and scrolls away
    // with it.
    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(bottom = metrics.scaledDp(24f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DeviceFirmwareHeader(metrics = metrics, onBack = onBack)
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            // The name is shown only while connected. For example, a selected device with
            // isConnected false, or a device with a null displayName, both show the unavailable
            // text.
            val currentDevice = deviceUiState.selectedDevice?.displayName
                .takeIf { deviceUiState.isConnected }
                ?: stringResource(R.string.device_info_unavailable)
            DeviceFirmwareSummaryCard(metrics = metrics, deviceName = currentDevice)
            Spacer(Modifier.height(metrics.scaledDp(18f)))
            // The same width ratio as the cards lines this heading's left edge up with them.
            Text(
                text = stringResource(R.string.device_firmware_current_version),
                modifier = Modifier.fillMaxWidth(CARD_WIDTH_RATIO),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(16f),
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            // dropShadow comes before clip because clipping first would cut off the shadow drawn
            // outside the rounded shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth(CARD_WIDTH_RATIO)
                    .dropShadow(FIRMWARE_CARD_SHAPE, FIRMWARE_SHADOW)
                    .clip(FIRMWARE_CARD_SHAPE)
                    .background(Color.White)
                    .padding(metrics.scaledDp(16f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // False while updateInfo is null, so the button and the update badge stay hidden
                // until a result arrives.
                val hasUpdate = updateInfo?.hasUpdate == true
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank firmware string is treated the same as a missing one and shows the
                    // unavailable text.
                    Text(
                        text = updateInfo?.firmware?.takeIf { it.isNotBlank() }
                            ?: stringResource(R.string.device_info_unavailable),
                        color = AirPushColors.textPrimary,
                        fontSize = metrics.scaledSp(16f),
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.width(metrics.scaledDp(10f)))
                    // The spinner shows only while a check runs and no info has arrived yet. Once
                    // info exists, the badge replaces the spinner even during a later check. When
                    // neither holds, for example after a failed first check, nothing is drawn
                    // here.
                    when {
                        isChecking && updateInfo == null -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(metrics.scaledDp(16f)),
                                color = Color(0xFF2E76FE),
                                strokeWidth = metrics.scaledDp(2f),
                            )
                        }

                        updateInfo != null -> {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(
                                        if (hasUpdate) Color(0x1A2E76FE) else Color(0x1A24B36B),
                                    )
                                    .padding(
                                        horizontal = metrics.scaledDp(6f),
                                        vertical = metrics.scaledDp(3f),
                                    ),
                            ) {
                                // The badge text and tint follow hasUpdate: "update available"
                                // when true, "latest" otherwise.
                                Text(
                                    text = stringResource(
                                        if (hasUpdate) {
                                            R.string.device_firmware_update_available
                                        } else {
                                            R.string.device_firmware_latest
                                        },
                                    ),
                                    color = if (hasUpdate) Color(0xFF2E76FE) else Color(0xFF24B36B),
                                    fontSize = metrics.scaledSp(11f),
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(metrics.scaledDp(8f)))
                // The date goes into the format string as its argument. A blank or missing date is
                // replaced by the unavailable text, so the label always gets a value.
                Text(
                    text = stringResource(
                        R.string.device_firmware_release_date,
                        updateInfo?.releaseDate?.takeIf { it.isNotBlank() }
                            ?: stringResource(R.string.device_info_unavailable),
                    ),
                    color = Color(0x8C000000),
                    fontSize = metrics.scaledSp(12f),
                )
                // Clicking calls onOpenSystemUpdate. Its outcome comes back as a
                // SystemUpdateOpened event, which the handler above turns into statusMessage.
                if (hasUpdate) {
                    Spacer(Modifier.height(metrics.scaledDp(16f)))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(metrics.scaledDp(44f))
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color(0xFF2E76FE))
                            .clickable(onClick = onOpenSystemUpdate),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.device_firmware_open_update),
                            color = Color.White,
                            fontSize = metrics.scaledSp(15f),
                        )
                    }
                }
                // The message stays until another effect replaces it or new update info clears it.
                statusMessage?.let { message ->
                    Spacer(Modifier.height(metrics.scaledDp(10f)))
                    Text(
                        text = message,
                        color = Color(0xFFFF5C5C),
                        fontSize = metrics.scaledSp(12f),
                    )
                }
            }
        }
    }
}

/**
 * titleRes defaults to the firmware title, and a caller can pass another string resource. The bar
 * height is the larger of the style's top-bar height and the scaled 54, so it never drops below
 * the style value on small scales.
 */
@Composable
internal fun DeviceFirmwareHeader(
    metrics: AirPushLayoutMetrics,
    onBack: () -> Unit,
    titleRes: Int = R.string.device_firmware_title,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxOf(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT, metrics.scaledDp(54f))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The arguments are positional. The back control is pinned top-start, while the title
        // below is centered in the whole box, so the title's position does not depend on the
        // button's width.
        AirPushSecondaryBackNavigation(
            onBack,
            stringResource(R.string.device_info_back),
            Color.Unspecified,
            Modifier.align(Alignment.TopStart),
        )
        Text(
            text = stringResource(titleRes),
            modifier = Modifier.align(Alignment.Center),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(24f),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The card has a fixed scaled height of 108, and its content is centered vertically.
 */
@Composable
private fun DeviceFirmwareSummaryCard(
    metrics: AirPushLayoutMetrics,
    deviceName: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(CARD_WIDTH_RATIO)
            .height(metrics.scaledDp(108f))
            .dropShadow(FIRMWARE_CARD_SHAPE, FIRMWARE_SHADOW)
            .clip(FIRMWARE_CARD_SHAPE)
            .background(Color.White)
            .padding(horizontal = metrics.scaledDp(18f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The picture is decorative, and its null contentDescription keeps screen readers from
        // announcing it.
        Image(
            painter = painterResource(DesignR.drawable.airpush_device_box),
            contentDescription = null,
            modifier = Modifier.size(
                width = metrics.scaledDp(126f),
                height = metrics.scaledDp(66f),
            ),
        )
        Spacer(Modifier.width(metrics.scaledDp(14f)))
        // The weight gives the name all width left after the image and spacer. Long names are cut
        // to one line with an ellipsis instead of growing the card.
        Text(
            text = deviceName,
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(16f),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shared by the version heading and both cards so that their edges line up.
 */
private const val CARD_WIDTH_RATIO = 0.8933f
/**
 * Used together with FIRMWARE_SHADOW in dropShadow so the shadow follows the same rounded corners
 * the card is clipped to. Internal visibility makes both available across the module.
 */
internal val FIRMWARE_CARD_SHAPE = RoundedCornerShape(14.dp)
internal val FIRMWARE_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp),
)
