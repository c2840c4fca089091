/*
 * Shows a modal bottom sheet for picking a device, in one of three modes: the last saved device, a
 * list of nearby scan results, or the system-paired Bluetooth Classic devices. The caller's
 * uiState supplies history, scan results, the paired list and connection flags. Two local flags,
 * showDiscovered and showPaired, pick the mode, and every choice or scan request goes back out
 * through the callbacks. Effects link mode changes to those callbacks: entering paired mode stops
 * scanning and loads paired devices, and leaving it stops that load. Entering discovery starts a
 * full scan, and saved mode may scan one address to learn its name. selectionKey deduplicates and
 * keys rows, while deviceSubtitle and DeviceSwitchRow format each row.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.model.DeviceRecord
import com.brivaza.airpush.core.model.DeviceTarget
import com.brivaza.airpush.core.model.LinkTransport
import java.util.Locale

/**
 * Container colour passed to ModalBottomSheet.
 */
private val SHEET_BACKGROUND = Color.White

/**
 * Joins transport and upper-cased address, so "ab:cd" and "AB:CD" over the same transport collide,
 * while the same address over Classic and BLE stays distinct; e.g. BLE "ab:cd" gives
 * "BLUETOOTH_LOW_ENERGY:AB:CD". Locale.ROOT keeps the case mapping independent of the device
 * locale. The key deduplicates scan results, keys LazyColumn items and matches live targets to the
 * saved record.
 */
fun DeviceTarget.selectionKey(): String = "${transport.name}:${address.uppercase(Locale.ROOT)}"

/** Converts a device history record into a connection target. */
fun DeviceRecord.toConnectionTarget(): DeviceTarget = DeviceTarget(
    address,
    displayName,
    transport,
    deviceId,
    null,
    false,
)

/**
 * Device picker: saved record, nearby discovery, or system-paired Bluetooth Classic devices.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSwitchBottomSheet(
    uiState: DeviceUiState,
    onDismiss: () -> Unit,
    onRefresh: (String?) -> Unit,
    onStopScan: () -> Unit,
    onLoadPairedDevices: () -> Unit,
    onStopPairedDevices: () -> Unit,
    onPairedDeviceSelected: (DeviceTarget) -> Unit,
    onSavedDeviceSelected: (DeviceTarget) -> Unit,
    onDeviceSelected: (DeviceTarget) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The initial value is read once from the history; remember has no key, so later history
    // changes don't reset it. With an empty history the sheet starts in discovery.
    var showDiscovered by remember { mutableStateOf(uiState.deviceHistory.isEmpty()) }
    var showPaired by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Latches true on the first drag and is never cleared here, so after one drag the automatic
    // jump below stays suppressed for this sheet.
    var userScrolling by remember { mutableStateOf(false) }
    // Guards the one-time jump to the top; it is cleared when BLE results disappear, so the next
    // batch of BLE results can trigger it again.
    var didSnapDiscoveredList by remember { mutableStateOf(false) }

    // Keyed on the remembered list state, so this collector runs once for the life of the sheet
    // and only watches the discovered list.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                userScrolling = true
            }
        }
    }

    // Checked against the raw nearbyDevices, not the deduplicated list.
    val hasBleDevices = uiState.nearbyDevices.any { it.transport == LinkTransport.BLUETOOTH_LOW_ENERGY }
    // Runs after every committed composition. Trace: the first BLE result arrives in discovery
    // mode, the flag is set and the list jumps; later recompositions fall into the second branch;
    // once no BLE result is left, the flag resets.
    SideEffect {
        when {
            !hasBleDevices -> didSnapDiscoveredList = false
            !showDiscovered || didSnapDiscoveredList -> Unit
            else -> {
                didSnapDiscoveredList = true
                // Jump to the first BLE result once, unless the user is already scrolling.
                if (!userScrolling && !listState.isScrollInProgress) {
                    // Index 0 is the first BLE device because discovered puts BLE entries first.
                    listState.requestScrollToItem(0)
                }
            }
        }
    }

    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Metrics from the screen size in dp and the font scale drive the sheet height and every
    // scaled text size below.
    val metrics = AirPushLayoutMetrics.calculate(
        safeWidth = configuration.screenWidthDp.dp,
        safeHeight = configuration.screenHeightDp.dp,
        fontScale = density.fontScale,
    )
    // Recomputed only when the deviceHistory reference changes; null when the history is empty.
    val lastConnected = remember(uiState.deviceHistory) {
        uiState.deviceHistory.firstOrNull()?.toConnectionTarget()
    }
    // Discovery mode when the user asked to search or there is no saved device to offer.
    val hasFreshDiscovery = showDiscovered || lastConnected == null
    // Paired mode overrides both others. Example: showPaired false, showDiscovered false, a saved
    // record present gives false, i.e. saved mode.
    val isDiscoverySwitcher = !showPaired && hasFreshDiscovery
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the effect call the newest callbacks without restarting when only
    // their identity changes.
    val currentOnLoadPairedDevices by rememberUpdatedState(onLoadPairedDevices)
    val currentOnStopPairedDevices by rememberUpdatedState(onStopPairedDevices)
    // Keyed on showPaired, so each toggle disposes the old effect before starting the new one.
    DisposableEffect(lifecycleOwner, showPaired) {
        // Captured at launch so that onDispose acts on the mode that was entered, not on the new
        // value of showPaired.
        val enteredPairedMode = showPaired
        // Reload paired devices whenever the lifecycle returns to STARTED.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (enteredPairedMode && event == Lifecycle.Event.ON_START) {
                currentOnLoadPairedDevices()
            }
        }
        if (enteredPairedMode) {
            // Any running scan is stopped before paired devices load.
            onStopScan()
            currentOnLoadPairedDevices()
            // Registered only in paired mode; an ON_START after the app returns to the foreground
            // reloads the paired list.
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        }
        onDispose {
            // Removal runs even when the observer was never added.
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            if (enteredPairedMode) {
                currentOnStopPairedDevices()
            }
        }
    }
    // The live target counts only when connected, with the same key as the saved record and a
    // matching, non-blank deviceId other than "car-unknown" (any case). A null lastConnected fails
    // the key check, so the result is null.
    val lastConnectedLive = uiState.connectionTarget?.takeIf { target ->
        uiState.isConnected &&
            target.selectionKey() == lastConnected?.selectionKey() &&
            !target.deviceId.isNullOrBlank() &&
            !target.deviceId.equals("car-unknown", ignoreCase = true) &&
            target.deviceId == lastConnected?.deviceId
    }
    // Prefers selectedDevice's name when it is connected and matches the target's address (any
    // case) and deviceId. Otherwise it uses the target's own name, and it is null when both are
    // blank.
    val lastConnectedLiveName = lastConnectedLive?.let { target ->
        uiState.selectedDevice
            ?.takeIf { device ->
                device.isConnected &&
                    device.address.equals(target.address, ignoreCase = true) &&
                    device.deviceId == target.deviceId
            }
            ?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: target.displayName.takeIf { it.isNotBlank() }
    }
    // Resets to null whenever the saved record's key or deviceId changes.
    var lastConnectedQueriedName by remember(lastConnected?.selectionKey(), lastConnected?.deviceId) {
        mutableStateOf<String?>(null)
    }

    // Runs on the first composition and on each switch of the flag. Entering discovery clears the
    // queried name and starts a full scan, with null meaning no target address. Leaving discovery
    // does nothing here.
    LaunchedEffect(isDiscoverySwitcher) {
        if (isDiscoverySwitcher) {
            lastConnectedQueriedName = null
            onRefresh(null)
        }
    }
    // Name lookup in saved mode. The connection flags are keys, so a disconnect while the sheet is
    // open can start the query.
    LaunchedEffect(
        showDiscovered,
        showPaired,
        lastConnected?.selectionKey(),
        lastConnected?.deviceId,
        uiState.isConnected,
        uiState.isConnecting,
    ) {
        // isDiscoverySwitcher is read at launch; it derives from showDiscovered, showPaired and
        // lastConnected, which are all keys.
        if (isDiscoverySwitcher || showPaired) return@LaunchedEffect
        lastConnectedQueriedName = null
        // A BLE record with a blank stored name gets a scan aimed at its address, but only while
        // idle, not connected or connecting.
        if (!uiState.isConnected && !uiState.isConnecting) {
            lastConnected?.let { record ->
                if (record.transport == LinkTransport.BLUETOOTH_LOW_ENERGY && record.displayName.isBlank()) {
                    onRefresh(record.address)
                }
            }
        }
    }
    // The first nearby result with the saved record's key and a non-blank name; it is the answer
    // to the aimed scan.
    val lastReconnectQueriedLiveName = uiState.nearbyDevices
        .firstOrNull { device -> device.selectionKey() == lastConnected?.selectionKey() && device.displayName.isNotBlank() }
        ?.displayName
    LaunchedEffect(
        isDiscoverySwitcher,
        showPaired,
        lastReconnectQueriedLiveName,
    ) {
        // Applies only in saved mode.
        if (isDiscoverySwitcher || showPaired) return@LaunchedEffect
        if (!lastReconnectQueriedLiveName.isNullOrBlank()) {
            // Once a name is found it is kept, and the scan stops because it has served its
            // purpose.
            lastConnectedQueriedName = lastReconnectQueriedLiveName
            onStopScan()
        }
    }
    // distinctBy keeps the first entry per key, and sortedBy is stable, so BLE moves ahead while
    // scan order within each transport is kept. Example: [Classic A, BLE B, BLE B] becomes [BLE B,
    // Classic A].
    val discovered = remember(uiState.nearbyDevices) {
        uiState.nearbyDevices
            .distinctBy { it.selectionKey() }
            .sortedBy { if (it.transport == LinkTransport.BLUETOOTH_LOW_ENERGY) 0 else 1 }
    }
    // Counts devices by their last five address characters, upper-cased, across both transports.
    // Example: "11:22:33:44:AB:CD" and "55:66:77:88:ab:cd" both count under "AB:CD", giving 2, so
    // both rows show full addresses.
    val candidateSuffixCounts = remember(discovered) {
        discovered.groupingBy { it.address.takeLast(5).uppercase(Locale.ROOT) }.eachCount()
    }
    // Only the top corners are rounded.
    val sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = sheetShape,
        containerColor = SHEET_BACKGROUND,
    ) {
        // Sheet height follows the screen but never drops below 240dp.
        Column(
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.height(0.72f).coerceAtLeast(240.dp))
                .padding(horizontal = 24.dp, vertical = 12.dp),
        ) {
            Text(
                text = stringResource(R.string.device_switch_title),
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(19f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            // The entry to paired mode appears only outside it.
            if (!showPaired) {
                TextButton(
                    onClick = { showPaired = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.device_paired_devices),
                        color = AirPushColors.primary.copy(alpha = 0.55f),
                        maxLines = 1,
                    )
                }
            }

            // Exactly one of three bodies renders: paired, saved, or discovery.
            if (showPaired) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(
                            if (uiState.isLoadingPairedClassicDevices) {
                                R.string.device_paired_loading
                            } else {
                                R.string.device_paired_devices
                            },
                        ),
                        fontSize = metrics.scaledSp(13f),
                        color = AirPushColors.textSecondary,
                    )
                    // Disabled while a load is running; it calls the raw callback, not the
                    // updated-state copy.
                    TextButton(
                        onClick = onLoadPairedDevices,
                        enabled = !uiState.isLoadingPairedClassicDevices,
                    ) {
                        Text(
                            text = stringResource(R.string.device_paired_refresh),
                            color = AirPushColors.primary,
                            maxLines = 1,
                        )
                    }
                }
                // With an empty list, a spinner shows while loading; otherwise the failure code
                // picks the message. Null means the load finished with nothing found, and any
                // unlisted code falls to the generic failure text.
                if (uiState.pairedClassicDevices.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (uiState.isLoadingPairedClassicDevices) {
                            CircularProgressIndicator(color = AirPushColors.primary)
                        } else {
                            Text(
                                text = stringResource(
                                    when (uiState.pairedDevicesFailureCode) {
                                        "bluetooth_permission_denied" -> {
                                            R.string.device_bluetooth_permission_denied
                                        }
                                        "device_paired_bluetooth_disabled" -> {
                                            R.string.device_paired_bluetooth_disabled
                                        }
                                        "device_paired_bluetooth_unsupported" -> {
                                            R.string.device_paired_bluetooth_unsupported
                                        }
                                        null -> R.string.device_paired_empty
                                        else -> R.string.device_paired_load_failed
                                    },
                                ),
                                color = AirPushColors.textSecondary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                } else {
                    LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    ) {
                        // Paired rows always show the full address and no discovered tag.
                        // Selection compares addresses ignoring case and ignores transport.
                        items(
                            items = uiState.pairedClassicDevices,
                            key = { it.selectionKey() },
                        ) { device ->
                            DeviceSwitchRow(
                                metrics = metrics,
                                displayName = device.displayName,
                                subtitle = deviceSubtitle(
                                    target = device,
                                    isDiscovered = false,
                                    shouldShowFullAddress = true,
                                ),
                                isSelected = device.address.equals(
                                    uiState.selectedDevice?.address,
                                    ignoreCase = true,
                                ),
                                onClick = { onPairedDeviceSelected(device) },
                            )
                        }
                    }
                }
                // Clearing showPaired disposes the paired effect, which stops the paired load. If
                // discovery mode results, the discovery effect then starts a full scan.
                TextButton(
                    onClick = { showPaired = false },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.device_search_nearby),
                        color = AirPushColors.primary.copy(alpha = 0.72f),
                        maxLines = 1,
                    )
                }
            } else if (!isDiscoverySwitcher && lastConnected != null) {
                // A non-null local used by the row and its click handler.
                val record = lastConnected
                Text(
                    text = stringResource(R.string.device_connect_last),
                    fontSize = metrics.scaledSp(15f),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 20.dp),
                )
                // Name fallback order: live name, queried name, stored name, then the "querying"
                // text while scanning, else the raw address. Example: a BLE record with a blank
                // name, disconnected and mid-scan, shows the querying text until a named match
                // arrives.
                DeviceSwitchRow(
                    metrics = metrics,
                    displayName = lastConnectedLiveName
                        ?: lastConnectedQueriedName
                        ?: record.displayName.takeIf { it.isNotBlank() }
                        ?: if (uiState.isScanning) stringResource(R.string.device_name_querying) else record.address,
                    subtitle = deviceSubtitle(
                        target = record,
                        isDiscovered = false,
                        shouldShowFullAddress = true,
                    ),
                    isSelected = lastConnectedLive != null,
                    onClick = { onSavedDeviceSelected(record) },
                )
                // Stops the aimed name scan, then setting showDiscovered turns on discovery, which
                // launches a full refresh. showDiscovered is never set back to false here, so
                // saved mode does not return within this sheet.
                TextButton(
                    onClick = {
                        onStopScan()
                        showDiscovered = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(R.string.device_scan_other),
                        color = AirPushColors.primary.copy(alpha = 0.72f),
                        maxLines = 1,
                    )
                }
                // The weighted spacer pushes the cancel button to the bottom of the fixed-height
                // column.
                Spacer(Modifier.weight(1f))
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (uiState.isScanning) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = AirPushColors.primary,
                            )
                            Spacer(modifier = Modifier.size(8.dp))
                        }
                        Text(
                            text = stringResource(
                                if (uiState.isScanning) R.string.device_scanning else R.string.device_nearby_devices,
                            ),
                            fontSize = metrics.scaledSp(13f),
                            color = AirPushColors.textSecondary,
                        )
                    }
                    // Rescanning is disabled while a scan is running.
                    TextButton(
                        onClick = { onRefresh(null) },
                        enabled = !uiState.isScanning,
                    ) {
                        Text(
                            text = stringResource(R.string.device_scan_again),
                            color = AirPushColors.primary.copy(alpha = 0.72f),
                            maxLines = 1,
                        )
                    }
                }
                if (discovered.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Order matters: scanning wins over any stale code, and
                        // "device_scan_cancelled" must be tested before the broader "device_scan_"
                        // prefix, which would also match it.
                        Text(
                            text = stringResource(
                                when {
                                    uiState.isScanning -> R.string.device_scan_searching_hint
                                    uiState.scanFailureCode == "bluetooth_permission_denied" -> {
                                        R.string.device_bluetooth_permission_denied
                                    }
                                    uiState.scanFailureCode == "device_scan_cancelled" -> {
                                        R.string.device_scan_cancelled_hint
                                    }
                                    uiState.scanFailureCode?.startsWith("device_scan_") == true -> {
                                        R.string.device_scan_failed_hint
                                    }
                                    else -> R.string.device_scan_empty_hint
                                },
                            ),
                            color = AirPushColors.textSecondary,
                            textAlign = TextAlign.Center,
                        )
                    }
                } else {
                    // The only list bound to listState, so drag detection and the automatic jump
                    // concern it alone.
                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    ) {
                        // Rows fall back to the address when the name is blank, and show the full
                        // address only when the five-character suffix is shared.
                        items(
                            items = discovered,
                            key = { it.selectionKey() },
                        ) { device ->
                            DeviceSwitchRow(
                                metrics = metrics,
                                displayName = device.displayName.takeIf { it.isNotBlank() }
                                    ?: device.address,
                                subtitle = deviceSubtitle(
                                    target = device,
                                    isDiscovered = true,
                                    // Show the full address when the short suffix is ambiguous.
                                    shouldShowFullAddress = (candidateSuffixCounts[
                                        device.address.takeLast(5).uppercase(Locale.ROOT)
                                    ] ?: 0) > 1,
                                ),
                                isSelected = uiState.selectedDevice?.address.equals(
                                    device.address,
                                    ignoreCase = true,
                                ),
                                onClick = { onDeviceSelected(device) },
                            )
                        }
                    }
                }
            }
            // Always shown; it calls onDismiss, the same callback the sheet's own dismiss request
            // uses.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.device_switch_cancel),
                    color = AirPushColors.primary.copy(alpha = 0.72f),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Builds "type · address", adding the discovered label for scan results. Any transport other than
 * BLUETOOTH_CLASSIC gets the BLE label. It is composable because it reads string resources.
 */
@Composable
private fun deviceSubtitle(
    target: DeviceTarget,
    isDiscovered: Boolean,
    shouldShowFullAddress: Boolean,
): String {
    val type = stringResource(
        if (target.transport == LinkTransport.BLUETOOTH_CLASSIC) {
            R.string.device_transport_classic
        } else {
            R.string.device_transport_ble
        },
    )
    var address = target.address
    if (!shouldShowFullAddress) {
        // Keeps the same five-character suffix used for the ambiguity count, e.g.
        // "11:22:33:44:AB:CD" becomes "AB:CD"; shorter addresses stay whole.
        address = address.takeLast(5)
    }
    return if (isDiscovered) {
        "$type · $address · ${stringResource(R.string.device_discovered)}"
    } else {
        "$type · $address"
    }
}

/**
 * One selectable row: name above subtitle, with a check icon at the end when selected, at least
 * 64dp tall.
 */
@Composable
private fun DeviceSwitchRow(
    metrics: AirPushLayoutMetrics,
    displayName: String,
    subtitle: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // clickable sits before padding, so the click area and ripple include the vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the remaining width, which keeps the check icon at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                fontSize = metrics.scaledSp(15f),
                fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                color = if (isSelected) AirPushColors.primary else AirPushColors.textPrimary,
            )
            Text(
                text = subtitle,
                fontSize = metrics.scaledSp(12f),
                color = AirPushColors.textSecondary,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The icon has no content description; selection also shows through the name's colour and
        // weight.
        if (isSelected) {
            Image(
                painter = painterResource(R.drawable.airpush_device_switch_check),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
