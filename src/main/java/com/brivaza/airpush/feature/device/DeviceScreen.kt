/*
 * Draws the device screen as a scrollable frame holding a header, a device card and a grouped
 * menu, all placed at fractions of the frame's size. Each menu row either sends a DeviceUiAction
 * through onAction or sets one of two local flags. The flags show ConnectionMethodBottomSheet in
 * connect mode or in disconnect mode. The card's height is measured from its name and status text,
 * and any growth above the default pushes the menu down and lengthens the scrollable area. In
 * landscape the same four menu groups are split into two columns instead of one stack.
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDeviceCard
import com.brivaza.airpush.core.designsystem.AirPushDeviceCardAppearance
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushHeader
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.rememberAirPushDeviceCardHeight

/**
 * Owns only the two sheet-visibility flags. Everything else it shows comes from uiState and
 * isWifiConnected, and every outward effect goes through onAction.
 */
@Composable
fun DeviceScreen(
    uiState: DeviceUiState,
    isWifiConnected: Boolean,
    onAction: (DeviceUiAction) -> Unit,
    modifier: Modifier
) {
    // Set only by the connection-method row. It is cleared by the sheet's Bluetooth, Wi-Fi and
    // cancel callbacks, so any choice closes the sheet.
    var isConnectionMethodSheetVisible by remember { mutableStateOf(false) }
    // Set only by the disconnect row. It is cleared by the disconnect sheet's confirm and cancel
    // callbacks; its Wi-Fi callback leaves it set.
    var isDisconnectSheetVisible by remember { mutableStateOf(false) }

    // The frame hands its metrics to this lambda, and every offset and size below is a ratio
    // turned into dp through them.
    AirPushLayoutFrame(
        modifier = modifier.background(AirPushColors.pageBackground)
    ) { metrics ->
        val layoutSpec = if (metrics.isLandscape) {
            // Landscape and portrait specs supply the header, card and menu ratios, so switching
            // orientation moves every block at once.
            AirPushDesignSpec.Device.LANDSCAPE
        } else {
            AirPushDesignSpec.Device.PORTRAIT
        }
        // ifBlank also catches whitespace, so a name of "   " shows the unavailable string. The
        // same resolved name feeds both the height measurement and the card, so the measured
        // height matches what is drawn.
        val deviceName = uiState.deviceName.ifBlank { stringResource(R.string.device_name_unavailable) }
        // Computed once and passed to both the height measurement and the card, for the same
        // reason as the name.
        val statusText = connectionStatus(uiState)
        // The spec's card height ratio gives the baseline, which is also passed as the minimum
        // height below.
        val defaultCardHeight = metrics.height(layoutSpec.cardHeightRatio)
        // When the returned height equals the default, extraCardHeight is zero and the layout sits
        // exactly at its spec ratios.
        val cardHeight = rememberAirPushDeviceCardHeight(
            metrics = metrics,
            deviceName = deviceName,
            statusText = statusText,
            minimumHeight = defaultCardHeight,
            isHomeCard = false
        )

        // Content below the card is pushed down by however much the card grew.
        val extraCardHeight = cardHeight - defaultCardHeight
        val contentScrollState = rememberScrollState()
        // Children are placed with offset, which does not change a child's measured size. The
        // Box's height is therefore set explicitly to one full frame height plus the card growth.
        // For example, if the frame is 800dp and the card grows by 40dp, the Box is 840dp, so with
        // a viewport of frame height there is 40dp to scroll.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(contentScrollState)
                .height(metrics.height(1f) + extraCardHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // Drawn first, so the card and menu that follow in this Box are drawn on top of it
            // where they overlap.
            AirPushHeader(
                metrics = metrics,
                title = stringResource(R.string.device_title),
                isCentered = false,
                heightRatio = layoutSpec.headerBottomRatio
            )

            // The card starts at 0.0533 of the width and spans 0.8933, ending at 0.9466 and
            // leaving about 0.0534 on the right. Tapping it sends OpenDevicePicker.
            AirPushDeviceCard(
                metrics = metrics,
                appearance = AirPushDeviceCardAppearance.DEVICE,
                deviceName = deviceName,
                statusText = statusText,
                isConnected = uiState.isConnected,
                isWifiConnected = isWifiConnected,
                // The device card has no Bluetooth or Wi-Fi controls; the card itself opens the
                // device picker.
                showConnectionControls = false,
                bluetoothLabel = "",
                wifiLabel = "",
                onBluetoothClick = {},
                onWifiClick = {},
                isBluetoothActionEnabled = false,
                isWifiActionEnabled = false,
                modifier = Modifier
                    .offset(
                        x = metrics.x(0.0533f),
                        y = metrics.y(layoutSpec.cardStartRatio)
                    )
                    .size(
                        width = metrics.width(0.8933f),
                        height = cardHeight
                    ),
                showDeviceSwitchAffordance = true,
                onCardClick = { onAction(DeviceUiAction.OpenDevicePicker) }
            )

            // Like the card, the menu is shifted down by extraCardHeight. Its own height stays at
            // the spec ratio, so only its position moves when the card grows. At x 0.055 with
            // width 0.89, it leaves 0.055 on each side.
            DeviceMenu(
                metrics = metrics,
                onAction = onAction,
                onConnectionMethodClick = { isConnectionMethodSheetVisible = true },
                onDisconnectClick = { isDisconnectSheetVisible = true },
                modifier = Modifier
                    .offset(
                        x = metrics.x(0.055f),
                        y = metrics.y(layoutSpec.contentStartRatio) + extraCardHeight
                    )
                    .size(
                        width = metrics.width(0.89f),
                        height = metrics.height(layoutSpec.contentHeightRatio)
                    )
            )
        }
    }

    // Both the Bluetooth and Wi-Fi choices hide the sheet as well as dispatching their action. The
    // device list is empty, so onDeviceSelected is left as a no-op.
    if (isConnectionMethodSheetVisible) {
        // Connect mode with no device list and no selected address. Bluetooth closes the sheet and
        // then sends OpenDevicePicker, while Wi-Fi sends OpenWifiSettings and then closes. Both
        // steps run inside the same click.
        ConnectionMethodBottomSheet(
            devices = emptyList(),
            selectedAddress = null,
            isBluetoothConnected = uiState.isConnected,
            isWifiConnected = isWifiConnected,
            isDisconnectMode = false,
            onDeviceSelected = {},
            onBluetoothConnect = {
                isConnectionMethodSheetVisible = false
                onAction(DeviceUiAction.OpenDevicePicker)
            },
            onWifiConnect = {
                onAction(DeviceUiAction.OpenWifiSettings)
                isConnectionMethodSheetVisible = false
            },
            onCancel = { isConnectionMethodSheetVisible = false }
        )
    }

    // This reuses the connection-method sheet in disconnect mode. Its Bluetooth callback is the
    // one that confirms the disconnect, and its Wi-Fi callback does nothing.
    if (isDisconnectSheetVisible) {
        // The disconnect row never sends Open(DISCONNECT) itself; it only raises this sheet. The
        // navigation to DISCONNECT happens only after confirmation here.
        ConnectionMethodBottomSheet(
            devices = emptyList(),
            selectedAddress = null,
            isBluetoothConnected = uiState.isConnected,
            isWifiConnected = isWifiConnected,
            isDisconnectMode = true,
            onDeviceSelected = {},
            onBluetoothConnect = {
                isDisconnectSheetVisible = false
                onAction(DeviceUiAction.Open(DeviceDestination.DISCONNECT))
            },
            onWifiConnect = {},
            onCancel = { isDisconnectSheetVisible = false }
        )
    }
}

/**
 * Picks the first matching state in priority order. With isConnected true and a non-null
 * failureCode, it shows connected. With isIdentityConfirming and isConnecting both true, it shows
 * identity confirming. It is a composable only because stringResource must run in composition.
 */
@Composable
private fun connectionStatus(uiState: DeviceUiState): String =
    when {
        uiState.isConnected -> stringResource(R.string.device_connected)
        uiState.isIdentityConfirming -> stringResource(R.string.device_identity_confirming)
        uiState.isConnecting -> stringResource(R.string.device_connecting)
        // Reached only when none of the three flags above is set. A leftover failureCode therefore
        // never hides a connected or in-progress state.
        uiState.failureCode != null -> stringResource(R.string.device_connection_failed)
        else -> stringResource(R.string.device_disconnected)
    }

/**
 * Lays out the same four label-and-group pairs in the same order in both orientations: connection,
 * find, information, management. The three callbacks are passed unchanged to every group, so
 * routing lives in DeviceMenuRow.
 */
@Composable
private fun DeviceMenu(
    metrics: AirPushLayoutMetrics,
    onAction: (DeviceUiAction) -> Unit,
    onConnectionMethodClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    modifier: Modifier,
) {
    // Landscape puts connection and find in the left column and information and management in the
    // right.
    if (metrics.isLandscape) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Both columns take weight 1f and share the width left after the spacer. With the menu
            // at 0.89 of the frame width and the spacer at 0.035, each column gets (0.89 − 0.035)
            // / 2 = 0.4275 of the frame width.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                DeviceSectionLabel(
                    metrics = metrics,
                    label = stringResource(R.string.device_connection_management)
                )
                DeviceMenuGroup(
                    metrics = metrics,
                    menuItems = CONNECTION_MENU_ITEMS,
                    onAction = onAction,
                    onConnectionMethodClick = onConnectionMethodClick,
                    onDisconnectClick = onDisconnectClick,
                    modifier = Modifier.fillMaxWidth()
                )
                DeviceSectionLabel(
                    metrics = metrics,
                    label = stringResource(R.string.device_find_section)
                )
                DeviceMenuGroup(
                    metrics = metrics,
                    menuItems = FIND_MENU_ITEMS,
                    onAction = onAction,
                    onConnectionMethodClick = onConnectionMethodClick,
                    onDisconnectClick = onDisconnectClick,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The gap is a fraction of the frame width, not of the menu's own width.
            Spacer(modifier = Modifier.width(metrics.width(0.035f)))
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                DeviceSectionLabel(
                    metrics = metrics,
                    label = stringResource(R.string.device_information_section)
                )
                DeviceMenuGroup(
                    metrics = metrics,
                    menuItems = INFORMATION_MENU_ITEMS,
                    onAction = onAction,
                    onConnectionMethodClick = onConnectionMethodClick,
                    onDisconnectClick = onDisconnectClick,
                    modifier = Modifier.fillMaxWidth()
                )
                DeviceSectionLabel(
                    metrics = metrics,
                    label = stringResource(R.string.device_management)
                )
                DeviceMenuGroup(
                    metrics = metrics,
                    menuItems = MANAGEMENT_MENU_ITEMS,
                    onAction = onAction,
                    onConnectionMethodClick = onConnectionMethodClick,
                    onDisconnectClick = onDisconnectClick,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    } else {
        // Portrait stacks all four pairs in one column inside the fixed menu height from the spec.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DeviceSectionLabel(
                metrics = metrics,
                label = stringResource(R.string.device_connection_management)
            )
            DeviceMenuGroup(
                metrics = metrics,
                menuItems = CONNECTION_MENU_ITEMS,
                onAction = onAction,
                onConnectionMethodClick = onConnectionMethodClick,
                onDisconnectClick = onDisconnectClick,
                modifier = Modifier.fillMaxWidth()
            )
            DeviceSectionLabel(
                metrics = metrics,
                label = stringResource(R.string.device_find_section)
            )
            DeviceMenuGroup(
                metrics = metrics,
                menuItems = FIND_MENU_ITEMS,
                onAction = onAction,
                onConnectionMethodClick = onConnectionMethodClick,
                onDisconnectClick = onDisconnectClick,
                modifier = Modifier.fillMaxWidth()
            )
            DeviceSectionLabel(
                metrics = metrics,
                label = stringResource(R.string.device_information_section)
            )
            DeviceMenuGroup(
                metrics = metrics,
                menuItems = INFORMATION_MENU_ITEMS,
                onAction = onAction,
                onConnectionMethodClick = onConnectionMethodClick,
                onDisconnectClick = onDisconnectClick,
                modifier = Modifier.fillMaxWidth()
            )
            DeviceSectionLabel(
                metrics = metrics,
                label = stringResource(R.string.device_management)
            )
            DeviceMenuGroup(
                metrics = metrics,
                menuItems = MANAGEMENT_MENU_ITEMS,
                onAction = onAction,
                onConnectionMethodClick = onConnectionMethodClick,
                onDisconnectClick = onDisconnectClick,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Gives each section label a fixed slot height: 28 scaled dp in landscape and 33 in portrait. The
 * group below always starts at a predictable distance whatever the text's own line height.
 */
@Composable
private fun DeviceSectionLabel(
    metrics: AirPushLayoutMetrics,
    label: String
) {
    Text(
        text = label,
        modifier = Modifier.height(
            metrics.scaledDp(if (metrics.isLandscape) 28f else 33f)
        ),
        color = AirPushColors.textPrimary,
        fontSize = metrics.scaledSp(15f),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Modifier order matters here. The shadow is drawn before clip, so it can extend outside the
 * rounded shape. The background comes after clip, so its fill follows the 16dp corners.
 */
@Composable
private fun DeviceMenuGroup(
    metrics: AirPushLayoutMetrics,
    menuItems: List<DeviceMenuItem>,
    onAction: (DeviceUiAction) -> Unit,
    onConnectionMethodClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .dropShadow(shape = DEVICE_MENU_SHAPE, shadow = DEVICE_MENU_SHADOW)
            .clip(DEVICE_MENU_SHAPE)
            .background(DEVICE_MENU_BACKGROUND),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rows are added in list order, and the group's height is the sum of the row heights plus
        // the dividers.
        menuItems.forEachIndexed { index, menuItem ->
            DeviceMenuRow(
                metrics = metrics,
                menuItem = menuItem,
                onAction = onAction,
                onConnectionMethodClick = onConnectionMethodClick,
                onDisconnectClick = onDisconnectClick
            )
            // A divider goes only between rows. Two items give one divider after index 0, and a
            // single item has lastIndex 0 and gets none. An empty list draws just the empty
            // rounded container.
            if (index < menuItems.lastIndex) {
                // A 1 scaled-dp line drawn as a Spacer. Padding is applied before background, so
                // the coloured strip is inset: it starts where the row titles start and ends at
                // the row's right padding.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = metrics.width(DEVICE_DIVIDER_START_RATIO),
                            end = metrics.width(DEVICE_ROW_HORIZONTAL_PADDING_RATIO)
                        )
                        .height(metrics.scaledDp(1f))
                        .background(AirPushColors.divider)
                )
            }
        }
    }
}

/**
 * clickable is applied before padding, so the tap area covers the full row width, including the
 * horizontal padding.
 */
@Composable
private fun DeviceMenuRow(
    metrics: AirPushLayoutMetrics,
    menuItem: DeviceMenuItem,
    onAction: (DeviceUiAction) -> Unit,
    onConnectionMethodClick: () -> Unit,
    onDisconnectClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.height(DEVICE_ROW_HEIGHT_RATIO))
            .clickable {
                // Connection method and disconnect open local sheets; everything else navigates.
                when (menuItem.destination) {
                    // This destination and DISCONNECT open local sheets and never reach onAction
                    // from here; every other destination is sent as Open.
                    DeviceDestination.CONNECTION_METHOD -> onConnectionMethodClick()
                    DeviceDestination.DISCONNECT -> onDisconnectClick()
                    else -> onAction(DeviceUiAction.Open(menuItem.destination))
                }
            }
            .padding(horizontal = metrics.width(DEVICE_ROW_HORIZONTAL_PADDING_RATIO)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's width and height come from different axes, so its aspect ratio follows the
        // frame's proportions.
        Image(
            painter = painterResource(id = menuItem.iconRes),
            contentDescription = null,
            modifier = Modifier.size(
                width = metrics.width(DEVICE_ICON_WIDTH_RATIO),
                height = metrics.height(DEVICE_ICON_HEIGHT_RATIO)
            )
        )
        // Padding (0.032), icon (0.0453) and this gap (0.032) add up to 0.1093, which is where the
        // title text starts.
        Spacer(modifier = Modifier.width(metrics.width(DEVICE_ICON_TEXT_GAP_RATIO)))
        // weight(1f) lets the title take all remaining width, pushing the chevron to the row's
        // right edge.
        Text(
            text = stringResource(menuItem.titleRes),
            modifier = Modifier.weight(1f),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(14f),
            fontWeight = FontWeight.Medium
        )
        // The same chevron is shown on every row, whether it opens a sheet or navigates.
        Image(
            painter = painterResource(id = R.drawable.airpush_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(
                width = metrics.width(DEVICE_ARROW_WIDTH_RATIO),
                height = metrics.height(DEVICE_ARROW_HEIGHT_RATIO)
            )
        )
    }
}

/**
 * Both items here are routed to local sheets by DeviceMenuRow, not to onAction.
 */
private val CONNECTION_MENU_ITEMS = listOf(
    DeviceMenuItem(
        iconRes = R.drawable.airpush_connection_method,
        titleRes = R.string.device_connection_method,
        destination = DeviceDestination.CONNECTION_METHOD
    ),
    DeviceMenuItem(
        iconRes = R.drawable.airpush_disconnect,
        titleRes = R.string.device_disconnect,
        destination = DeviceDestination.DISCONNECT
    )
)

/**
 * A single item, so the group draws no divider.
 */
private val FIND_MENU_ITEMS = listOf(
    DeviceMenuItem(
        iconRes = R.drawable.airpush_find,
        titleRes = R.string.device_find,
        destination = DeviceDestination.FIND_DEVICE
    )
)

/**
 * A single item, so the group draws no divider.
 */
private val INFORMATION_MENU_ITEMS = listOf(
    DeviceMenuItem(
        iconRes = R.drawable.airpush_device_info,
        titleRes = R.string.device_information,
        destination = DeviceDestination.DEVICE_INFO
    )
)

/**
 * Unbind reuses the disconnect icon but goes through onAction as Open(UNBIND_DEVICE), with no
 * confirmation sheet here.
 */
private val MANAGEMENT_MENU_ITEMS = listOf(
    DeviceMenuItem(
        iconRes = R.drawable.airpush_device_settings,
        titleRes = R.string.device_settings,
        destination = DeviceDestination.DEVICE_SETTINGS
    ),
    DeviceMenuItem(
        iconRes = R.drawable.airpush_disconnect,
        titleRes = R.string.device_unbind,
        destination = DeviceDestination.UNBIND_DEVICE
    )
)

/**
 * Shared by dropShadow and clip so the shadow and the clipped fill have the same outline.
 */
private val DEVICE_MENU_SHAPE = RoundedCornerShape(16.dp)
private val DEVICE_MENU_BACKGROUND = Color(0xFFFEFEFE)
/**
 * Offset 4dp downward, so the shadow shows mostly below each group.
 */
private val DEVICE_MENU_SHADOW = Shadow(
    color = Color(0x1AC8CDD8),
    radius = 11.2.dp,
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)

/**
 * Vertical ratios (row, icon and arrow heights) are fractions of frame height; the others are
 * fractions of frame width.
 */
private const val DEVICE_ROW_HEIGHT_RATIO = 0.0509f
/**
 * Used for both the row's side padding and the divider's end inset, so the divider stops where the
 * chevron's padding begins.
 */
private const val DEVICE_ROW_HORIZONTAL_PADDING_RATIO = 0.032f
/**
 * Equals 0.032 + 0.0453 + 0.032, so the divider lines up with the start of the title text; change
 * it if any of those three change.
 */
private const val DEVICE_DIVIDER_START_RATIO = 0.1093f
private const val DEVICE_ICON_WIDTH_RATIO = 0.0453f
private const val DEVICE_ICON_HEIGHT_RATIO = 0.0206f
private const val DEVICE_ICON_TEXT_GAP_RATIO = 0.032f
private const val DEVICE_ARROW_WIDTH_RATIO = 0.0133f
private const val DEVICE_ARROW_HEIGHT_RATIO = 0.0121f
