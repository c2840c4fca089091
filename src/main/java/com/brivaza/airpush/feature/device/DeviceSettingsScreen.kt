/*
 * Renders the device settings page: a summary card with the device name, two menu sections, the
 * last command result, and dialogs for renaming, wallpaper consent and Wi-Fi setup. User choices
 * leave through onAction as DeviceSettingsUiAction values or through the navigation callbacks.
 * Replies come back as latestDeviceSettingsEffect, which a LaunchedEffect folds into local
 * remembered state: the result line, the wallpaper pending flag and the Wi-Fi scan state. The
 * Wi-Fi flow has two steps: the network list shows while selectedNetwork is null, and picking a
 * network swaps it for the password dialog. The wallpaper flow needs the consent dialog confirmed
 * before the photo picker opens, and its spinner stays up until a WallpaperUpdated event or a
 * ShowFailure clears it.
 */
package com.brivaza.airpush.feature.device

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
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
import com.brivaza.airpush.core.model.DeviceSettingCommand
import com.brivaza.airpush.core.model.DeviceSettingEvent
import com.brivaza.airpush.core.model.DeviceWifiNetwork

/**
 * Menu order is display order: the general group first, then the log and firmware group.
 */
private val GENERAL_SETTING_ITEMS = listOf(
    DeviceSettingMenuItem(R.drawable.airpush_setting_name, R.string.device_settings_modify_name, DeviceSettingMenuAction.NAME),
    DeviceSettingMenuItem(R.drawable.airpush_setting_wallpaper, R.string.device_settings_wallpaper, DeviceSettingMenuAction.WALLPAPER),
    DeviceSettingMenuItem(R.drawable.airpush_setting_wifi, R.string.device_settings_connect_wifi, DeviceSettingMenuAction.WIFI),
)
/**
 * This section is passed isEnabled = true below, so the log and firmware pages stay reachable
 * while no device is connected.
 */
private val FIRMWARE_SETTING_ITEMS = listOf(
    DeviceSettingMenuItem(R.drawable.airpush_setting_feedback_log, R.string.device_settings_feedback_log, DeviceSettingMenuAction.FEEDBACK_LOG),
    DeviceSettingMenuItem(R.drawable.airpush_setting_firmware, R.string.device_settings_firmware_update, DeviceSettingMenuAction.FIRMWARE),
)

/**
 * All dialog, progress and result state lives in plain remember, so it is lost and starts over
 * whenever this composable leaves composition or the activity is recreated.
 */
@Composable
fun DeviceSettingsScreen(
    uiState: DeviceUiState,
    latestDeviceSettingsEffect: DeviceSettingsUiEffect?,
    deviceSettingsEffectSequence: Int,
    onAction: (DeviceSettingsUiAction) -> Unit,
    onOpenDeviceLog: () -> Unit,
    onOpenFirmwareUpdate: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier,
) {
    // Captured here so the LaunchedEffect coroutine can resolve strings with getString, because
    // stringResource is composable and cannot be called inside the effect.
    val resources = LocalResources.current
    // The last command result, drawn under the menu; green for success, red otherwise.
    var result by remember { mutableStateOf<DeviceSettingResult?>(null) }
    // Each dialog flag is read after the main layout, so setting one to true draws that dialog on
    // top of the page.
    var isNameDialogVisible by remember { mutableStateOf(false) }
    var isWallpaperConsentVisible by remember { mutableStateOf(false) }
    // Set once a picked image URI has been handed to onAction. It drives the spinner and makes a
    // later ShowFailure report a wallpaper failure rather than a generic one.
    var isWallpaperPending by remember { mutableStateOf(false) }
    var isWifiDialogVisible by remember { mutableStateOf(false) }
    // True from the moment ScanWifi is sent until WifiNetworksLoaded or ShowFailure arrives. While
    // true, the list dialog shows a spinner instead of networks.
    var isWifiScanning by remember { mutableStateOf(false) }
    var wifiNetworks by remember { mutableStateOf<List<DeviceWifiNetwork>>(emptyList()) }
    var wifiScanFailed by remember { mutableStateOf(false) }
    // A non-null value switches the open Wi-Fi dialog from the network list to the password step
    // for that network.
    var selectedNetwork by remember { mutableStateOf<DeviceWifiNetwork?>(null) }
    // The picker hands back null when the user leaves without choosing, and then nothing is sent
    // and no spinner appears. A chosen image goes out as its URI string.
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            isWallpaperPending = true
            onAction(DeviceSettingsUiAction.SetWallpaper(uri.toString()))
        }
    }

    // Keyed on the sequence so two equal effects in a row are both handled, as on the firmware
    // page.
    LaunchedEffect(deviceSettingsEffectSequence) {
        // If the latest effect is null or of another type, both when blocks fall through to Unit
        // and no state changes.
        when (val effect = latestDeviceSettingsEffect) {
            is DeviceSettingsUiEffect.RenderEvent -> when (val event = effect.event) {
                is DeviceSettingEvent.DeviceNameUpdated -> result = DeviceSettingResult(
                    event.isSuccess,
                    resources.getString(
                        if (event.isSuccess) R.string.device_settings_name_success else R.string.device_settings_name_failure,
                    ),
                )

                is DeviceSettingEvent.WallpaperUpdated -> {
                    isWallpaperPending = false
                    result = DeviceSettingResult(
                        event.isSuccess,
                        resources.getString(
                            if (event.isSuccess) {
                                R.string.device_settings_wallpaper_success
                            } else {
                                R.string.device_settings_wallpaper_failure
                            },
                        ),
                    )
                }

                is DeviceSettingEvent.WifiNetworksLoaded -> {
                    // On success, duplicate SSIDs collapse to the first entry in the reply's
                    // order. For example, two "Home" entries with signal levels 2 and 4, in that
                    // order, keep only the level-2 one. A failed load clears the list and sets the
                    // failure flag.
                    isWifiScanning = false
                    wifiScanFailed = !event.isSuccess
                    wifiNetworks = if (event.isSuccess) event.networks.distinctBy { it.ssid } else emptyList()
                }

                is DeviceSettingEvent.WifiConnectionUpdated -> result = DeviceSettingResult(
                    event.isSuccess,
                    resources.getString(
                        if (event.isSuccess) R.string.device_settings_wifi_success else R.string.device_settings_wifi_failure,
                    ),
                )

                else -> Unit
            }

            // Shown as a success, but isWallpaperPending is left set, so the spinner keeps turning
            // until WallpaperUpdated or ShowFailure arrives.
            DeviceSettingsUiEffect.WallpaperSubmitted -> result = DeviceSettingResult(
                true,
                resources.getString(R.string.device_settings_wallpaper_submitted),
            )

            is DeviceSettingsUiEffect.ShowFailure -> {
                // A failed upload or command ends whatever was waiting for it.
                val message = when {
                    // Wallpaper is checked before scanning, so if both are in flight the wallpaper
                    // message wins, though both flags are still cleared below.
                    isWallpaperPending -> R.string.device_settings_wallpaper_failure
                    isWifiScanning -> R.string.device_settings_wifi_scan_failure
                    else -> R.string.device_settings_request_failure
                }
                // The failure flag has to be set before isWifiScanning is cleared on the next
                // lines, because the check reads it. Otherwise the open list dialog would fall
                // through to an empty network list instead of the failure text.
                if (isWifiScanning) wifiScanFailed = true
                isWallpaperPending = false
                isWifiScanning = false
                result = DeviceSettingResult(false, resources.getString(message))
            }

            else -> Unit
        }
    }

    // Any menu tap first clears the previous result, so an old message never sits under a new
    // action.
    val onMenuAction: (DeviceSettingMenuAction) -> Unit = { action ->
        result = null
        when (action) {
            DeviceSettingMenuAction.NAME -> isNameDialogVisible = true
            DeviceSettingMenuAction.WALLPAPER -> isWallpaperConsentVisible = true
            // The list and failure flag are reset before ScanWifi is sent, so a reopened dialog
            // shows the spinner rather than the previous scan.
            DeviceSettingMenuAction.WIFI -> {
                isWifiDialogVisible = true
                isWifiScanning = true
                wifiScanFailed = false
                wifiNetworks = emptyList()
                onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.ScanWifi))
            }
            // These two branches only navigate and send no command, matching their section staying
            // enabled while disconnected.
            DeviceSettingMenuAction.FEEDBACK_LOG -> onOpenDeviceLog()
            DeviceSettingMenuAction.FIRMWARE -> onOpenFirmwareUpdate()
        }
    }

    // Sizes and text sizes below go through metrics.scaledDp and scaledSp rather than fixed dp
    // values.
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
            DeviceFirmwareHeader(metrics, onBackClick, R.string.device_settings_title)
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            // The name shows only when connected and not blank. For example, a connected device
            // with name "" or "  " shows the unavailable string, and so does a disconnected one
            // with a stored name.
            DeviceSettingsSummaryCard(
                metrics = metrics,
                deviceName = uiState.deviceName.takeIf { uiState.isConnected && it.isNotBlank() }
                    ?: stringResource(R.string.device_info_unavailable),
            )
            // The warning appears only while disconnected, which is also when the general
            // section's rows ignore taps.
            if (!uiState.isConnected) {
                Spacer(Modifier.height(metrics.scaledDp(10f)))
                Text(
                    text = stringResource(R.string.device_settings_connect_first),
                    modifier = Modifier.fillMaxWidth(0.8933f),
                    color = Color(0xFFFF5C5C),
                    fontSize = metrics.scaledSp(12f),
                )
            }
            // The general items send device commands, so their rows are disabled and greyed while
            // isConnected is false.
            DeviceSettingsSection(
                metrics = metrics,
                title = stringResource(R.string.device_settings_general),
                items = GENERAL_SETTING_ITEMS,
                isEnabled = uiState.isConnected,
                onItemClick = onMenuAction,
            )
            DeviceSettingsSection(
                metrics = metrics,
                title = stringResource(R.string.device_settings_firmware_section),
                items = FIRMWARE_SETTING_ITEMS,
                isEnabled = true,
                onItemClick = onMenuAction,
            )
            // The message stays until the next menu tap clears it or a later effect replaces it.
            result?.let { shown ->
                Spacer(Modifier.height(metrics.scaledDp(12f)))
                Text(
                    text = shown.message,
                    modifier = Modifier.fillMaxWidth(0.8933f),
                    color = if (shown.isSuccess) Color(0xFF24B36B) else Color(0xFFFF5C5C),
                    fontSize = metrics.scaledSp(12f),
                )
            }
            // This is the only progress shown on the page itself. The Wi-Fi scan has its own
            // spinner inside the list dialog.
            if (isWallpaperPending) {
                Spacer(Modifier.height(metrics.scaledDp(12f)))
                CircularProgressIndicator(
                    modifier = Modifier.size(metrics.scaledDp(20f)),
                    color = Color(0xFF2E76FE),
                    strokeWidth = metrics.scaledDp(2f),
                )
            }
        }
    }

    // The dialog is hidden before the command is sent. Its outcome arrives later as a
    // DeviceNameUpdated event, which sets the result line.
    if (isNameDialogVisible) {
        DeviceNameDialog(
            currentName = uiState.deviceName,
            onSave = { name ->
                isNameDialogVisible = false
                onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.SetDeviceName(name)))
            },
            onDismiss = { isNameDialogVisible = false },
        )
    }
    // Confirming closes the dialog before the image-only picker opens. Cancelling or dismissing
    // closes it without sending anything.
    if (isWallpaperConsentVisible) {
        // The picked image is uploaded to the relay before the car fetches it, so the user agrees
        // first.
        AlertDialog(
            onDismissRequest = { isWallpaperConsentVisible = false },
            title = { Text(stringResource(R.string.device_settings_wallpaper_consent_title)) },
            text = { Text(stringResource(R.string.device_settings_wallpaper_consent_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        isWallpaperConsentVisible = false
                        wallpaperPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                ) { Text(stringResource(R.string.device_settings_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { isWallpaperConsentVisible = false }) {
                    Text(stringResource(R.string.device_settings_cancel))
                }
            },
        )
    }
    // Dismissing the password step only clears selectedNetwork, which returns to the list.
    // Dismissing the list closes the whole Wi-Fi flow.
    if (isWifiDialogVisible) {
        val network = selectedNetwork
        if (network == null) {
            WifiNetworksDialog(
                networks = wifiNetworks,
                isScanning = isWifiScanning,
                hasFailed = wifiScanFailed,
                onNetworkSelected = { selectedNetwork = it },
                onDismiss = { isWifiDialogVisible = false },
            )
        } else {
            // Connect resets both the selection and visibility, then sends the SSID with the typed
            // password. The password is "" for open or saved networks, because their field is
            // never shown.
            WifiPasswordDialog(
                network = network,
                onConnect = { password ->
                    selectedNetwork = null
                    isWifiDialogVisible = false
                    onAction(DeviceSettingsUiAction.Execute(DeviceSettingCommand.ConnectWifi(network.ssid, password)))
                },
                onDismiss = { selectedNetwork = null },
            )
        }
    }
}

/**
 * A fixed-height white card with a drop shadow, showing the device image beside a label and the
 * given name. Long names are cut to one line with an ellipsis.
 */
@Composable
private fun DeviceSettingsSummaryCard(
    metrics: AirPushLayoutMetrics,
    deviceName: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.8933f)
            .height(metrics.scaledDp(108f))
            .dropShadow(FIRMWARE_CARD_SHAPE, FIRMWARE_SHADOW)
            .clip(FIRMWARE_CARD_SHAPE)
            .background(Color.White)
            .padding(horizontal = metrics.scaledDp(18f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(DesignR.drawable.airpush_device_box),
            contentDescription = null,
            modifier = Modifier.size(width = metrics.scaledDp(126f), height = metrics.scaledDp(66f)),
        )
        Spacer(Modifier.width(metrics.scaledDp(14f)))
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.device_settings_autobox_name),
                color = Color(0x8C000000),
                fontSize = metrics.scaledSp(12f),
            )
            Text(
                text = deviceName,
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(16f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Emits its spacer, title and card straight into the caller's Column, so it relies on that
 * Column's horizontal centering. When disabled, only the title text of each row turns grey, while
 * the icons and chevron keep their look.
 */
@Composable
private fun DeviceSettingsSection(
    metrics: AirPushLayoutMetrics,
    title: String,
    items: List<DeviceSettingMenuItem>,
    isEnabled: Boolean,
    onItemClick: (DeviceSettingMenuAction) -> Unit,
) {
    Spacer(Modifier.height(metrics.scaledDp(18f)))
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(0.8933f),
        color = AirPushColors.textPrimary,
        fontSize = metrics.scaledSp(16f),
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(metrics.scaledDp(12f)))
    Column(
        modifier = Modifier
            .fillMaxWidth(0.8933f)
            .dropShadow(FIRMWARE_CARD_SHAPE, FIRMWARE_SHADOW)
            .clip(FIRMWARE_CARD_SHAPE)
            .background(Color.White),
    ) {
        // Every row shares the section's isEnabled flag. Each tap forwards the row's action to
        // onItemClick, which for this screen is onMenuAction.
        items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.scaledDp(52f))
                    .clickable(enabled = isEnabled) { onItemClick(item.action) }
                    .padding(horizontal = metrics.scaledDp(16f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(item.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(metrics.scaledDp(20f)),
                )
                Spacer(Modifier.width(metrics.scaledDp(12f)))
                Text(
                    text = stringResource(item.titleRes),
                    modifier = Modifier.weight(1f),
                    color = if (isEnabled) AirPushColors.textPrimary else Color(0x59000000),
                    fontSize = metrics.scaledSp(14f),
                    fontWeight = FontWeight.Medium,
                )
                Image(
                    painter = painterResource(R.drawable.airpush_chevron_right),
                    contentDescription = null,
                    modifier = Modifier.size(width = metrics.scaledDp(5f), height = metrics.scaledDp(10f)),
                )
            }
        }
    }
}

/**
 * The text starts from currentName. Because the caller removes this dialog from composition when
 * it is hidden, each reopening seeds it again from the latest name.
 */
@Composable
private fun DeviceNameDialog(
    currentName: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(currentName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.device_settings_modify_name)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = { Text(stringResource(R.string.device_settings_name_hint)) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.device_settings_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.device_settings_cancel)) }
        },
    )
}

/**
 * Shows exactly one state, in priority order: spinner while scanning, failure text, then the
 * networks. A successful but empty scan shows an empty body with only the cancel button.
 */
@Composable
private fun WifiNetworksDialog(
    networks: List<DeviceWifiNetwork>,
    isScanning: Boolean,
    hasFailed: Boolean,
    onNetworkSelected: (DeviceWifiNetwork) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.device_settings_nearby_wifi)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when {
                    isScanning -> CircularProgressIndicator(color = Color(0xFF2E76FE))
                    hasFailed -> Text(stringResource(R.string.device_settings_wifi_scan_failure))
                    else -> networks.sortedByDescending { it.signalLevel }.forEach { network ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onNetworkSelected(network) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = network.ssid, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Networks the device already knows get the saved label, and the next
                            // step skips their password field.
                            if (network.isKnown) {
                                Text(text = stringResource(R.string.device_settings_wifi_saved), color = Color(0x8C000000))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.device_settings_cancel)) }
        },
    )
}

/**
 * The password is remembered per network, so choosing a different network starts with an empty
 * field. Connect is enabled for an open network, for a saved one, or once any text has been typed.
 * For example, a secure, unsaved network with an empty field keeps Connect disabled.
 */
@Composable
private fun WifiPasswordDialog(
    network: DeviceWifiNetwork,
    onConnect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var password by remember(network) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(network.ssid) },
        text = {
            // Open and already saved networks connect without a password.
            if (network.isSecure && !network.isKnown) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text(stringResource(R.string.device_settings_wifi_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConnect(password) },
                enabled = !network.isSecure || network.isKnown || password.isNotEmpty(),
            ) { Text(stringResource(R.string.device_settings_connect)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.device_settings_cancel)) }
        },
    )
}
