/*
 * Renders a modal bottom sheet for choosing or ending a Bluetooth or Wi-Fi connection, with one
 * row and one action button per transport. ConnectionMethodBottomSheet picks a title and, through
 * connectActionVisual or disconnectActionVisual, a label, colours and enabled flag for each button
 * from the mode and the two connected flags. It hands these to ConnectionMethodRow, which lays out
 * icon, label and ConnectionActionButton. Every size is derived from AirPushLayoutMetrics,
 * computed once per sheet from screen size and font scale and passed down, so rows and buttons
 * scale together.
 */
package com.brivaza.airpush.feature.device

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.model.DeviceTarget

/**
 * Colours are ARGB hex; for example the disabled "disconnected" background uses a low alpha so the
 * white sheet shows through as light grey.
 */
private val CONNECTION_BUTTON_COLOR = Color(0xFF2E76FE)
private val CONNECTION_CONNECTED_BUTTON_COLOR = Color(0xFF3AFF79)
private val CONNECTION_CONNECTED_TEXT_COLOR = Color(0x8C000000)
private val CONNECTION_DISCONNECTED_BUTTON_COLOR = Color(0x33000000)
private val CONNECTION_DISCONNECTED_TEXT_COLOR = Color(0x8C000000)
private val CONNECTION_DISCONNECT_BUTTON_COLOR = Color(0xFFFF7070)
private val CONNECTION_DISCONNECT_TEXT_COLOR = Color(0xF2FFFFFF)

/**
 * In connect mode a transport that is already connected gets a disabled button, so the user cannot
 * start a second connection; otherwise the button is the enabled connect action.
 */
private fun connectActionVisual(isConnected: Boolean): ConnectionActionVisual {
    return if (isConnected) {
        ConnectionActionVisual(
            textRes = R.string.connection_method_connected,
            background = CONNECTION_CONNECTED_BUTTON_COLOR,
            textColor = CONNECTION_CONNECTED_TEXT_COLOR,
            enabled = false
        )
    } else {
        ConnectionActionVisual(
            textRes = R.string.connection_method_connect,
            background = CONNECTION_BUTTON_COLOR,
            textColor = CONNECTION_DISCONNECT_TEXT_COLOR,
            enabled = true
        )
    }
}

/**
 * The reverse of connectActionVisual: only a connected transport gets an enabled red disconnect
 * button. An unconnected one shows a greyed, non-clickable status. For example, disconnect mode
 * with isBluetoothConnected = false gives the disconnected label on the translucent grey
 * background with enabled = false.
 */
private fun disconnectActionVisual(isConnected: Boolean): ConnectionActionVisual {
    return if (isConnected) {
        ConnectionActionVisual(
            textRes = R.string.connection_method_disconnect,
            background = CONNECTION_DISCONNECT_BUTTON_COLOR,
            textColor = CONNECTION_DISCONNECT_TEXT_COLOR,
            enabled = true
        )
    } else {
        ConnectionActionVisual(
            textRes = R.string.connection_method_disconnected,
            background = CONNECTION_DISCONNECTED_BUTTON_COLOR,
            textColor = CONNECTION_DISCONNECTED_TEXT_COLOR,
            enabled = false
        )
    }
}

/**
 * The two flags and isDisconnectMode fully decide each button's look, and the caller owns that
 * state; the sheet keeps none of its own besides the remembered device selection and the sheet
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectionMethodBottomSheet(
    devices: List<DeviceTarget>,
    selectedAddress: String?,
    isBluetoothConnected: Boolean,
    isWifiConnected: Boolean,
    isDisconnectMode: Boolean,
    onDeviceSelected: (DeviceTarget) -> Unit,
    onBluetoothConnect: () -> Unit,
    onWifiConnect: () -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on devices and selectedAddress, so the selection is recomputed whenever either
    // changes. It takes the device whose address matches, else the first device, and is null when
    // the list is empty.
    var selectedDevice by remember(devices, selectedAddress) {
        mutableStateOf(devices.firstOrNull { it.address == selectedAddress } ?: devices.firstOrNull())
    }
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Metrics are rebuilt from the current configuration on recomposition, so rotation or a
    // font-scale change resizes every dimension below.
    val metrics = AirPushLayoutMetrics.calculate(
        safeWidth = configuration.screenWidthDp.dp,
        safeHeight = configuration.screenHeightDp.dp,
        fontScale = density.fontScale
    )
    val sheetSpec = AirPushDesignSpec.ConnectionMethodSheet
    val sheetShape = RoundedCornerShape(
        topStart = metrics.scaledDp(sheetSpec.SHEET_CORNER_DP),
        topEnd = metrics.scaledDp(sheetSpec.SHEET_CORNER_DP)
    )

    // Swiping the sheet down or tapping the scrim calls onDismissRequest, so both reach onCancel.
    // With no drag handle, the rounded top edge is the only visual cue for swiping.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = Color.White,
        scrimColor = Color.Black.copy(alpha = 0.55f),
        dragHandle = null
    ) {
        // The fixed height is a ratio of screen height, so the sheet does not shrink to fit the
        // two rows; the top padding of the Column is taken from that same height.
        val sheetHeight = metrics.height(sheetSpec.HEIGHT_RATIO)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .padding(top = metrics.height(sheetSpec.TITLE_TOP_RATIO)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the title text varies with isDisconnectMode; the layout below is the same in
            // both modes.
            Text(
                text = stringResource(
                    if (isDisconnectMode) R.string.connection_method_disconnect_title
                    else R.string.connection_method_title
                ),
                color = Color(0xF2000000),
                fontSize = metrics.scaledSp(sheetSpec.TITLE_TEXT_SIZE),
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(metrics.height(sheetSpec.TITLE_TO_LIST_GAP_RATIO)))
            // Rows take a fraction of the sheet width and are centred by the outer Column. Their
            // spacing is a ratio of screen height, not a fixed dp value.
            Column(
                modifier = Modifier.fillMaxWidth(sheetSpec.ITEM_WIDTH_RATIO),
                verticalArrangement = Arrangement.spacedBy(metrics.height(sheetSpec.ITEM_GAP_RATIO)),
                horizontalAlignment = Alignment.Start
            ) {
                // Each transport is resolved separately, so in connect mode Bluetooth can show
                // "connected" (disabled) while Wi-Fi still offers connect.
                val bluetoothVisual = if (isDisconnectMode) {
                    disconnectActionVisual(isBluetoothConnected)
                } else {
                    connectActionVisual(isBluetoothConnected)
                }
                val wifiVisual = if (isDisconnectMode) {
                    disconnectActionVisual(isWifiConnected)
                } else {
                    connectActionVisual(isWifiConnected)
                }
                // The click callback is the connect callback in both modes; the visual only
                // decides whether the button accepts clicks at all.
                ConnectionMethodRow(
                    metrics = metrics,
                    label = stringResource(R.string.connection_method_bluetooth),
                    iconRes = com.brivaza.airpush.core.designsystem.R.drawable.airpush_bluetooth,
                    actionText = stringResource(bluetoothVisual.textRes),
                    actionBackground = bluetoothVisual.background,
                    actionTextColor = bluetoothVisual.textColor,
                    isActionEnabled = bluetoothVisual.enabled,
                    onClick = onBluetoothConnect
                )
                ConnectionMethodRow(
                    metrics = metrics,
                    label = stringResource(R.string.connection_method_wifi),
                    iconRes = com.brivaza.airpush.core.designsystem.R.drawable.airpush_wifi,
                    actionText = stringResource(wifiVisual.textRes),
                    actionBackground = wifiVisual.background,
                    actionTextColor = wifiVisual.textColor,
                    isActionEnabled = wifiVisual.enabled,
                    onClick = onWifiConnect
                )
            }
        }
    }
}

/**
 * A thin wrapper that always opens the sheet in connect mode; isWifiConnected defaults to false
 * for callers that do not track Wi-Fi.
 */
@Composable
fun ConnectionMethodScreen(
    devices: List<DeviceTarget>,
    selectedAddress: String?,
    isBluetoothConnected: Boolean,
    isWifiConnected: Boolean = false,
    onDeviceSelected: (DeviceTarget) -> Unit,
    onBluetoothConnect: () -> Unit,
    onWifiConnect: () -> Unit,
    onCancel: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier
) {
    ConnectionMethodBottomSheet(
        devices = devices,
        selectedAddress = selectedAddress,
        isBluetoothConnected = isBluetoothConnected,
        isWifiConnected = isWifiConnected,
        isDisconnectMode = false,
        onDeviceSelected = onDeviceSelected,
        onBluetoothConnect = onBluetoothConnect,
        onWifiConnect = onWifiConnect,
        onCancel = onCancel
    )
}

/**
 * Lays out one transport line: a fixed-size icon, a label that fills the leftover width, and the
 * action button at the end.
 */
@Composable
private fun ConnectionMethodRow(
    metrics: AirPushLayoutMetrics,
    label: String,
    @DrawableRes iconRes: Int,
    actionText: String,
    actionBackground: Color,
    actionTextColor: Color,
    isActionEnabled: Boolean,
    onClick: () -> Unit
) {
    val rowSpec = AirPushDesignSpec.ConnectionMethodSheet
    val rowShape = RoundedCornerShape(metrics.scaledDp(rowSpec.ITEM_CORNER_DP))

    // Clip comes before background so the light fill follows the rounded corners. Padding comes
    // after background so the padded margin is painted too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.height(rowSpec.ITEM_HEIGHT_RATIO))
            .clip(rowShape)
            .background(Color(0xFFF8FBFF))
            .padding(
                start = metrics.width(rowSpec.ITEM_START_PADDING_RATIO),
                end = metrics.width(rowSpec.ITEM_END_PADDING_RATIO)
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(metrics.scaledDp(rowSpec.ICON_DP))
        )
        Spacer(Modifier.width(metrics.width(rowSpec.ICON_GAP_RATIO)))
        // weight(1f) gives the label only the space left after the icon, spacer and fixed-width
        // button. A long translated label is cut to one line with an ellipsis instead of pushing
        // the button off the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xF2000000),
            fontSize = metrics.scaledSp(rowSpec.LABEL_TEXT_SIZE),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        ConnectionActionButton(
            metrics = metrics,
            text = actionText,
            background = actionBackground,
            textColor = actionTextColor,
            enabled = isActionEnabled,
            onClick = onClick
        )
    }
}

/**
 * A fixed-size pill with centred text; its size is ratios of screen width and height, so the same
 * button fits every label up to the ellipsis limit.
 */
@Composable
private fun ConnectionActionButton(
    metrics: AirPushLayoutMetrics,
    text: String,
    background: Color,
    textColor: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val buttonSpec = AirPushDesignSpec.ConnectionMethodSheet
    val buttonShape = RoundedCornerShape(metrics.scaledDp(buttonSpec.ACTION_CORNER_DP))

    // Clipping before clickable keeps the press ripple inside the rounded shape. With enabled =
    // false the Box ignores taps and shows no ripple, which is how connected or disconnected
    // status buttons stay inert.
    Box(
        modifier = Modifier
            .width(metrics.width(buttonSpec.ACTION_WIDTH_RATIO))
            .height(metrics.height(buttonSpec.ACTION_HEIGHT_RATIO))
            .clip(buttonShape)
            .background(background)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = metrics.scaledSp(buttonSpec.ACTION_TEXT_SIZE),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
