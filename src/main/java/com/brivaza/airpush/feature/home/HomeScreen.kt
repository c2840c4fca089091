/*
 * Renders the home screen from a HomeUiState and turns taps into HomeUiAction values passed to
 * onAction. HomeScreen picks portrait or landscape ratios from the layout metrics and measures the
 * device card. It then places the header, title, device card, feature grid and GPS card inside one
 * vertically scrolling Box, using offsets or padding. Any height the device card needs beyond its
 * spec ratio is added to the y position of everything below it, so lower content moves down rather
 * than overlapping the card. connectionStatus and gpsStatusText map state flags and a GPS status
 * code to localized text. FeatureTile and GpsCard share one card background and shadow.
 */
package com.brivaza.airpush.feature.home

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushDeviceCardAppearance
import com.brivaza.airpush.core.designsystem.AirPushDeviceCard
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushPrimaryHeaderGradient
import com.brivaza.airpush.core.designsystem.AirPushSectionTitle
import com.brivaza.airpush.core.designsystem.AirPushSwitch
import com.brivaza.airpush.core.designsystem.rememberAirPushDeviceCardHeight
import com.brivaza.airpush.core.model.HighSpeedConnectionState

/**
 * Ratios passed to metrics.height and metrics.width to size the GPS icon circle and the GPS text
 * column inside GpsCard.
 */
private const val GPS_ICON_HEIGHT_RATIO = 0.0567f
private const val GPS_ICON_WIDTH_RATIO = 0.1227f
private const val GPS_TEXT_WIDTH_RATIO = 0.3881f
/**
 * Both card shapes use a 16.dp radius, but they are separate values, so changing one leaves the
 * other card's corners as they are.
 */
private val FEATURE_CARD_SHAPE = RoundedCornerShape(16.dp)
private val GPS_CARD_SHAPE = RoundedCornerShape(16.dp)
/**
 * Near-white fill shared by every feature tile and the GPS card, applied after the clip so it
 * stays inside the rounded shape.
 */
private val HOME_CARD_BACKGROUND = Color(0xFFFEFEFE)
/**
 * One shadow shared by the feature tiles and the GPS card. It is applied with dropShadow before
 * clip in each modifier chain, so the rounded clip does not cut it off.
 */
private val HOME_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp)
)

/**
 * The caller must supply modifier, and the page background is drawn on it. All user input leaves
 * this screen only through onAction; nothing here changes uiState directly.
 */
@Composable
fun HomeScreen(
    uiState: HomeUiState,
    onAction: (HomeUiAction) -> Unit,
    modifier: Modifier
) {
    // AirPushLayoutFrame supplies the metrics used for every position and size below, and its
    // orientation flag picks which set of spec ratios is used.
    AirPushLayoutFrame(
        modifier = modifier.background(AirPushColors.pageBackground)
    ) { metrics ->
        val spec = if (metrics.isLandscape) {
            AirPushDesignSpec.Home.LANDSCAPE
        } else {
            AirPushDesignSpec.Home.PORTRAIT
        }
        // A name that is empty or only whitespace falls back to a localized placeholder. The same
        // value feeds both the height measurement and the card itself.
        val cardDeviceName = uiState.deviceName.ifBlank {
            stringResource(R.string.home_name_unavailable)
        }
        val cardStatus = connectionStatus(uiState)
        // Height the spec reserves for the device card. It is passed as the minimum height and
        // used as the baseline for the shift applied to the lower sections.
        val baseDeviceCardHeight = metrics.height(spec.deviceCardHeightRatio)
        // This gets the same name, status and home-card flag as the card rendered below it. Measuring
        // with different inputs would make the reserved height disagree with what is drawn.
        val deviceCardHeight = rememberAirPushDeviceCardHeight(
            metrics = metrics,
            deviceName = cardDeviceName,
            statusText = cardStatus.text,
            minimumHeight = baseDeviceCardHeight,
            isHomeCard = true
        )
        // Extra height the measured card needs beyond the spec, for example 204.dp measured
        // against a 180.dp base gives 24.dp. The feature title, grid, GPS title and GPS card each
        // move down by this amount; it is zero when the measured height equals the base.
        val deviceCardHeightOffset = deviceCardHeight - baseDeviceCardHeight
        // Children placed with offset do not add to the Box's measured size, so the minimum height
        // is the full layout height plus the card shift. Without it, content pushed down by the
        // shift could end up below the scrollable area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = metrics.height(1f) + deviceCardHeightOffset),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first, so the title and device card that follow are painted over the gradient.
            AirPushPrimaryHeaderGradient(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.height(spec.headerBottomRatio))
            )
            // Sits above the device card, so its position is fixed and does not include the card
            // height shift.
            Text(
                text = stringResource(R.string.home_app_title),
                modifier = Modifier.offset(
                    x = metrics.x(0.055f),
                    y = metrics.y(0.047f)
                ),
                color = Color.White,
                fontSize = metrics.scaledSp(32f),
                fontWeight = FontWeight.Bold
            )
            // Gets the measured height rather than the base height. The Bluetooth action is
            // disabled while either disconnect is in progress, and the Wi-Fi action is also
            // disabled while isConnecting is true.
            AirPushDeviceCard(
                metrics = metrics,
                appearance = AirPushDeviceCardAppearance.HOME,
                deviceName = cardDeviceName,
                statusText = cardStatus.text,
                isConnected = cardStatus.isConnected,
                isWifiConnected = uiState.isWifiConnected,
                showConnectionControls = true,
                bluetoothLabel = stringResource(R.string.home_bluetooth),
                wifiLabel = stringResource(R.string.home_wifi),
                isBluetoothSwitchOn = uiState.isBluetoothSwitchOn,
                onBluetoothClick = { onAction(HomeUiAction.BluetoothPressed) },
                onWifiClick = { onAction(HomeUiAction.WifiPressed) },
                isBluetoothActionEnabled = !uiState.isBluetoothDisconnecting &&
                    !uiState.isWifiDisconnecting,
                isWifiActionEnabled = !uiState.isBluetoothDisconnecting &&
                    !uiState.isWifiDisconnecting &&
                    !uiState.isConnecting,
                modifier = Modifier
                    .offset(
                        x = metrics.x(0.0533f),
                        y = metrics.y(spec.deviceCardStartRatio)
                    )
                    .size(
                        width = metrics.width(0.8933f),
                        height = deviceCardHeight
                    )
            )
            // Shifted by the card height offset, like every section below the device card.
            AirPushSectionTitle(
                metrics = metrics,
                title = stringResource(R.string.home_features),
                modifier = Modifier.offset(
                    x = metrics.x(0.055f),
                    y = metrics.y(spec.featureTitleStartRatio) + deviceCardHeightOffset
                )
            )
            // Landscape uses slightly different x and width ratios because the grid becomes a
            // single row. Its height comes from the spec and is not stretched by the card shift.
            FeatureGrid(
                metrics = metrics,
                onAction = onAction,
                modifier = Modifier
                    .offset(
                        x = metrics.x(
                            if (metrics.isLandscape) {
                                0.055f
                            } else {
                                0.0533f
                            }
                        ),
                        y = metrics.y(spec.featureGridStartRatio) + deviceCardHeightOffset
                    )
                    .size(
                        width = metrics.width(
                            if (metrics.isLandscape) {
                                0.89f
                            } else {
                                0.8933f
                            }
                        ),
                        height = metrics.height(spec.featureGridHeightRatio)
                    )
            )
            AirPushSectionTitle(
                metrics = metrics,
                title = stringResource(R.string.home_gps),
                modifier = Modifier.offset(
                    x = metrics.x(0.055f),
                    y = metrics.y(spec.gpsTitleStartRatio) + deviceCardHeightOffset
                )
            )
            // Tapping asks for the opposite of the current isGpsEnabled value and is ignored while
            // a GPS change is pending. It is placed with padding rather than offset, so its top
            // inset counts toward the Box's measured size and a tall GPS card still extends the
            // scroll range.
            GpsCard(
                metrics = metrics,
                isEnabled = uiState.isGpsEnabled,
                isActionEnabled = !uiState.isGpsChangePending,
                statusCode = uiState.gpsStatusCode,
                onToggle = { onAction(HomeUiAction.SetGpsEnabled(!uiState.isGpsEnabled)) },
                modifier = Modifier
                    .padding(
                        start = metrics.x(0.0533f),
                        top = metrics.y(spec.gpsCardStartRatio) + deviceCardHeightOffset
                    )
                    .width(metrics.width(0.8933f))
                    .heightIn(min = metrics.height(spec.gpsCardHeightRatio))
            )
        }
    }
}

/**
 * Picks status text by priority. Disconnect-in-progress flags win first, then any Wi-Fi or general
 * connection is described by the high-speed state, and otherwise a progress or failure message is
 * shown. For example, isConnected true with highSpeedConnectionState DISCONNECTED gives the
 * home_connected text with isConnected true.
 */
@Composable
private fun connectionStatus(uiState: HomeUiState): ConnectionStatusPresentation =
    when {
        // Checked before the Wi-Fi disconnect, so when both flags are set the Bluetooth
        // disconnecting text is the one shown.
        uiState.isBluetoothDisconnecting -> ConnectionStatusPresentation(
            text = stringResource(R.string.home_bluetooth_disconnecting),
            isConnected = false
        )

        uiState.isWifiDisconnecting -> ConnectionStatusPresentation(
            text = stringResource(R.string.home_wifi_disconnecting),
            isConnected = false
        )

        // This inner when is an expression over an enum and so must cover every value. Adding a
        // new HighSpeedConnectionState without a branch here stops compilation.
        uiState.isWifiConnected || uiState.isWifiConnecting || uiState.isConnected ->
            when (uiState.highSpeedConnectionState) {
                HighSpeedConnectionState.PREPARING -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_preparing),
                    isConnected = false
                )

                HighSpeedConnectionState.SEARCHING -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_searching),
                    isConnected = false
                )

                HighSpeedConnectionState.CONNECTING -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_connecting),
                    isConnected = false
                )

                HighSpeedConnectionState.VERIFYING -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_verifying),
                    isConnected = false
                )

                // Only CONNECTED and DISCONNECTED report isConnected true; every intermediate or
                // failed high-speed state reports false even though a connection flag is set.
                HighSpeedConnectionState.CONNECTED -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_connected_status),
                    isConnected = true
                )

                HighSpeedConnectionState.FAILED -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_wifi_failed),
                    isConnected = false
                )

                HighSpeedConnectionState.DISCONNECTED -> ConnectionStatusPresentation(
                    text = stringResource(R.string.home_connected),
                    isConnected = true
                )
            }

        else -> ConnectionStatusPresentation(
            text = when {
                // Reached only when no connection flag is set. Identity confirmation outranks
                // connecting, which outranks a recorded failure; the plain disconnected text
                // appears when none apply.
                uiState.isIdentityConfirming -> stringResource(
                    R.string.home_identity_confirming
                )
                uiState.isConnecting -> stringResource(R.string.home_connecting)
                // Any non-null failure code, whatever its value, selects the same generic failure
                // text.
                uiState.failureCode != null -> stringResource(R.string.home_connection_failed)
                else -> stringResource(R.string.home_disconnected)
            },
            isConnected = false
        )
    }

/**
 * Shows the same four tiles in the same order in both orientations: a single row in landscape, and
 * two rows of two in portrait. Each onClick is remembered with onAction as its key, so the lambda
 * keeps its identity across recompositions until onAction changes.
 */
@Composable
private fun FeatureGrid(
    metrics: AirPushLayoutMetrics,
    onAction: (HomeUiAction) -> Unit,
    modifier: Modifier
) {
    if (metrics.isLandscape) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each landscape tile uses half the portrait width ratio, 0.4267 / 2 = 0.21335. The
            // four tiles total 0.8534 against the row's 0.89, and SpaceBetween spreads the
            // remainder across the three gaps.
            FeatureTile(
                metrics = metrics,
                iconRes = R.drawable.airpush_file_transfer,
                label = stringResource(R.string.home_file_transfer),
                onClick = remember(onAction) {
                    { onAction(HomeUiAction.OpenFeature(HomeDestination.FILE_TRANSFER)) }
                },
                modifier = Modifier.size(
                    width = metrics.width(0.4267f / 2),
                    height = metrics.height(0.1232f)
                )
            )
            FeatureTile(
                metrics = metrics,
                iconRes = R.drawable.airpush_phone_cast,
                label = stringResource(R.string.home_phone_cast),
                onClick = remember(onAction) {
                    { onAction(HomeUiAction.OpenFeature(HomeDestination.PHONE_CAST)) }
                },
                modifier = Modifier.size(
                    width = metrics.width(0.4267f / 2),
                    height = metrics.height(0.1232f)
                )
            )
            FeatureTile(
                metrics = metrics,
                iconRes = R.drawable.airpush_touch_pad,
                label = stringResource(R.string.home_touch_pad),
                onClick = remember(onAction) {
                    { onAction(HomeUiAction.OpenFeature(HomeDestination.TOUCH_PAD)) }
                },
                modifier = Modifier.size(
                    width = metrics.width(0.4267f / 2),
                    height = metrics.height(0.1232f)
                )
            )
            FeatureTile(
                metrics = metrics,
                iconRes = R.drawable.airpush_network_share,
                label = stringResource(R.string.home_network_share),
                onClick = remember(onAction) {
                    { onAction(HomeUiAction.OpenFeature(HomeDestination.NETWORK_SHARE)) }
                },
                modifier = Modifier.size(
                    width = metrics.width(0.4267f / 2),
                    height = metrics.height(0.1232f)
                )
            )
        }
    } else {
        // Both rows take weight 1f, so they split the grid height equally. Each row's tiles keep
        // the fixed 0.1232 height ratio and are centred vertically within their half.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            // Two 0.4267-wide tiles total 0.8534 against the grid's 0.8933 in portrait, and
            // SpaceBetween puts the remainder between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FeatureTile(
                    metrics = metrics,
                    iconRes = R.drawable.airpush_file_transfer,
                    label = stringResource(R.string.home_file_transfer),
                    onClick = remember(onAction) {
                        { onAction(HomeUiAction.OpenFeature(HomeDestination.FILE_TRANSFER)) }
                    },
                    modifier = Modifier.size(
                        width = metrics.width(0.4267f),
                        height = metrics.height(0.1232f)
                    )
                )
                FeatureTile(
                    metrics = metrics,
                    iconRes = R.drawable.airpush_phone_cast,
                    label = stringResource(R.string.home_phone_cast),
                    onClick = remember(onAction) {
                        { onAction(HomeUiAction.OpenFeature(HomeDestination.PHONE_CAST)) }
                    },
                    modifier = Modifier.size(
                        width = metrics.width(0.4267f),
                        height = metrics.height(0.1232f)
                    )
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FeatureTile(
                    metrics = metrics,
                    iconRes = R.drawable.airpush_touch_pad,
                    label = stringResource(R.string.home_touch_pad),
                    onClick = remember(onAction) {
                        { onAction(HomeUiAction.OpenFeature(HomeDestination.TOUCH_PAD)) }
                    },
                    modifier = Modifier.size(
                        width = metrics.width(0.4267f),
                        height = metrics.height(0.1232f)
                    )
                )
                FeatureTile(
                    metrics = metrics,
                    iconRes = R.drawable.airpush_network_share,
                    label = stringResource(R.string.home_network_share),
                    onClick = remember(onAction) {
                        { onAction(HomeUiAction.OpenFeature(HomeDestination.NETWORK_SHARE)) }
                    },
                    modifier = Modifier.size(
                        width = metrics.width(0.4267f),
                        height = metrics.height(0.1232f)
                    )
                )
            }
        }
    }
}

/**
 * Modifier order matters here. The shadow is drawn before the clip so it stays visible outside the
 * shape, and the clip comes before clickable so the ripple keeps the rounded corners. The label
 * also serves as the icon's content description.
 */
@Composable
private fun FeatureTile(
    metrics: AirPushLayoutMetrics,
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .dropShadow(shape = FEATURE_CARD_SHAPE, shadow = HOME_CARD_SHADOW)
            .clip(FEATURE_CARD_SHAPE)
            .clickable(onClick = onClick)
            .background(HOME_CARD_BACKGROUND),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(
                width = metrics.width(0.1067f),
                height = metrics.height(0.0394f)
            ),
            contentScale = ContentScale.Fit
        )
        // Gap between icon and label, scaled through metrics like the font sizes.
        Spacer(modifier = Modifier.height(metrics.scaledDp(2f)))
        // A single line with an ellipsis keeps long labels from growing taller than the tile's
        // fixed height.
        Text(
            text = label,
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(14f),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The whole row is the touch target. clickable is disabled when isActionEnabled is false, and the
 * switch only receives isChecked, so it shows the current state while the row handles taps.
 */
@Composable
private fun GpsCard(
    metrics: AirPushLayoutMetrics,
    isEnabled: Boolean,
    isActionEnabled: Boolean,
    statusCode: String,
    onToggle: () -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = modifier
            .dropShadow(shape = GPS_CARD_SHAPE, shadow = HOME_CARD_SHADOW)
            .clip(GPS_CARD_SHAPE)
            .clickable(enabled = isActionEnabled, onClick = onToggle)
            .background(HOME_CARD_BACKGROUND)
            .padding(
                horizontal = metrics.scaledDp(14f),
                vertical = metrics.scaledDp(12f)
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Width and height come from separate ratios, and the light-blue CircleShape fills
        // whatever box those two values produce. The 28-scaled-dp icon is centred inside it.
        Box(
            modifier = Modifier
                .size(
                    width = metrics.width(GPS_ICON_WIDTH_RATIO),
                    height = metrics.height(GPS_ICON_HEIGHT_RATIO)
                )
                .background(Color(0xFFEAF5FF), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.airpush_gps),
                contentDescription = null,
                modifier = Modifier.size(metrics.scaledDp(28f))
            )
        }
        Spacer(modifier = Modifier.width(metrics.scaledDp(12f)))
        // Fixed-width text column sized by ratio, so long status strings wrap within it rather
        // than pushing the switch.
        Column(
            modifier = Modifier.width(
                metrics.width(GPS_TEXT_WIDTH_RATIO)
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.home_gps_navigation),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(14f),
                fontWeight = FontWeight.SemiBold
            )
            // Translucent black secondary line whose text is chosen from the status code by
            // gpsStatusText.
            Text(
                text = gpsStatusText(statusCode),
                color = Color(0x8C000000),
                fontSize = metrics.scaledSp(10f)
            )
        }
        // The weighted spacer takes whatever width is left after the icon, gap and text column,
        // which pushes the switch to the row's end edge.
        Spacer(modifier = Modifier.weight(1f))
        AirPushSwitch(
            metrics = metrics,
            isChecked = isEnabled
        )
    }
}

/**
 * Matches the status code exactly and is case-sensitive. "disabled" and any unrecognized code both
 * show the general GPS description, and "waiting" and "waiting_connection" both show the
 * waiting-for-connection text.
 */
@Composable
private fun gpsStatusText(statusCode: String): String =
    when (statusCode) {
        "disabled" -> stringResource(R.string.home_gps_description)
        "permission_missing" -> stringResource(
            R.string.home_gps_status_permission_missing
        )
        "provider_missing" -> stringResource(
            R.string.home_gps_status_provider_missing
        )
        "service_unavailable" -> stringResource(
            R.string.home_gps_status_service_unavailable
        )
        "update_required" -> stringResource(
            R.string.home_gps_status_update_required
        )
        "waiting" -> stringResource(R.string.home_gps_status_waiting_connection)
        "waiting_location" -> stringResource(
            R.string.home_gps_status_waiting_location
        )
        "streaming" -> stringResource(R.string.home_gps_status_streaming)
        "paused_for_touch" -> stringResource(
            R.string.home_gps_status_paused_for_touch
        )
        "waiting_connection" -> stringResource(R.string.home_gps_status_waiting_connection)
        else -> stringResource(R.string.home_gps_description)
    }
