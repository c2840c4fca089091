/*
 * Shows the devices bound to the account, each with a remove button, plus a confirmation dialog
 * and a success dialog. The caller owns the device list, the loading and unbinding flags and the
 * id of the last unbound device. This screen only reports taps through onRemoveDevice and
 * onSuccessAcknowledged. Tapping remove stores that device's id in saveable local state, which
 * opens the confirmation dialog, and confirming hands the id to the caller. When the caller later
 * passes a non-null unboundDeviceId, an effect opens the success dialog, and closing it notifies
 * the caller.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.shadow.Shadow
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
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.AccountBoundDevice

private val DEVICE_ITEM_SHAPE = RoundedCornerShape(10.dp)

/**
 * Drawn by dropShadow behind each device row in DeviceUnbindItem; the 4 dp y offset places the
 * shadow lower than the card, so it shows mainly along the bottom edge.
 */
private val DEVICE_ITEM_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(x = 0.dp, y = 4.dp),
)

private val UNBIND_DIALOG_SHAPE = RoundedCornerShape(16.dp)
private val UNBIND_DIALOG_SCRIM = Color(0x80000000)
private val UNBIND_DIALOG_CANCEL_BACKGROUND = Color(0xFFF2F4F8)
private val UNBIND_DIALOG_CONFIRM_BACKGROUND = Color(0xFFFF7070)
private val UNBIND_DIALOG_SUCCESS = Color(0xFF337DF5)

/**
 * Stateless toward the caller: the only local state decides which dialog is open. Removal requests
 * and success acknowledgement go back through the callbacks, and the list itself changes only when
 * the caller passes a new devices list.
 */
@Composable
fun DeviceUnbindScreen(
    devices: List<AccountBoundDevice>,
    isLoading: Boolean,
    isUnbinding: Boolean,
    unboundDeviceId: String?,
    onBack: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    onSuccessAcknowledged: () -> Unit,
    modifier: Modifier,
) {
    // Non-null means the confirmation dialog is open for that device id; rememberSaveable keeps
    // the pending confirmation across configuration changes.
    var confirmRemovalDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
    // Set only by the effect below and cleared only by the success dialog's dismiss or confirm
    // handlers, each of which also calls onSuccessAcknowledged.
    var isSuccessDialogVisible by rememberSaveable { mutableStateOf(false) }

    // The effect reruns only when unboundDeviceId changes value, so the same id passed twice in a
    // row does not reopen the dialog; a change to null leaves the flag as it is.
    LaunchedEffect(unboundDeviceId) {
        if (unboundDeviceId != null) {
            isSuccessDialogVisible = true
        }
    }

    AirPushLayoutFrame(modifier.airPushSecondaryPageBackground()) { metrics ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DeviceUnbindHeader(
                metrics = metrics,
                onBack = onBack,
            )

            // Branch order matters: the spinner shows only while loading with nothing to show, so
            // a reload with devices already present keeps the list visible instead of flashing a
            // spinner.
            when {
                isLoading && devices.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Color(0xFF337DF5))
                    }
                }
                // Reached when the list is empty and not loading.
                devices.isEmpty() -> {
                    // weight(1f) lets the empty state fill the height left under the header, which
                    // the empty state's own centering relies on.
                    DeviceUnbindEmptyState(
                        metrics = metrics,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }
                else -> {
                    Column(
                        modifier = Modifier.fillMaxWidth(0.8933f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = stringResource(R.string.device_unbind_bound_devices),
                            color = Color(0xF2000000),
                            fontSize = metrics.scaledSp(16f),
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(modifier = Modifier.height(metrics.scaledDp(14f)))
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(metrics.scaledDp(16f)),
                        ) {
                            // Keying by deviceId keeps each row's identity when a device is
                            // removed from the middle of the list; Compose lazy lists throw if two
                            // items share a key, so device ids must be unique.
                            items(devices, key = { device -> device.deviceId }) { device ->
                                DeviceUnbindItem(
                                    metrics = metrics,
                                    device = device,
                                    onRemove = {
                                        if (!isUnbinding) {
                                            // Ignored while isUnbinding is true, so no second
                                            // confirmation can start until the caller clears that
                                            // flag.
                                            confirmRemovalDeviceId = device.deviceId
                                        }
                                    },
                                )
                            }
                            // Because spacedBy also applies before this item, the gap after the
                            // last device is 16 + 20 = 36 scaled dp.
                            item {
                                Spacer(modifier = Modifier.height(metrics.scaledDp(20f)))
                            }
                        }
                    }
                }
            }
        }
    }

    // The confirm handler clears the pending id before calling onRemoveDevice, so the dialog
    // closes on that tap whatever the caller does next; dismissing or cancelling only clears the
    // id.
    confirmRemovalDeviceId?.let { deviceId ->
        AlertDialog(
            onDismissRequest = { confirmRemovalDeviceId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemovalDeviceId = null
                        onRemoveDevice(deviceId)
                    },
                ) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemovalDeviceId = null }) {
                    Text("")
                }
            },
            title = { Text("") },
        )
    }

    // Both closing paths, outside tap or back and the button, do the same two steps, so the caller
    // is told once however the user leaves.
    if (isSuccessDialogVisible) {
        AlertDialog(
            onDismissRequest = {
                isSuccessDialogVisible = false
                onSuccessAcknowledged()
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        isSuccessDialogVisible = false
                        onSuccessAcknowledged()
                    },
                ) { Text("") }
            },
            title = { Text("") },
        )
    }
}

@Composable
private fun DeviceUnbindHeader(
    metrics: AirPushLayoutMetrics,
    onBack: () -> Unit,
) {
    // The height takes the larger of the shared top bar height and 64 scaled dp, so the bar never
    // shrinks below the shared style on small scales.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxOf(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT, metrics.scaledDp(64f))),
        contentAlignment = Alignment.TopStart,
    ) {
        // Aligned top-start while the title is centered in the same Box, so the title stays
        // centered on the full width regardless of the back control's size.
        AirPushSecondaryBackNavigation(
            onBack,
            stringResource(R.string.device_unbind_back),
            Color.Unspecified,
            Modifier.align(Alignment.TopStart),
        )
        Text(
            text = stringResource(R.string.device_unbind),
            modifier = Modifier.align(Alignment.Center),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(24f),
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DeviceUnbindItem(
    metrics: AirPushLayoutMetrics,
    device: AccountBoundDevice,
    onRemove: () -> Unit,
) {
    // Modifier order matters: dropShadow before clip keeps the shadow outside the clipped area,
    // and clip before background gives the white fill rounded corners. Padding only on the start
    // side lets the 42 dp remove button sit flush against the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(DEVICE_ITEM_SHAPE, DEVICE_ITEM_SHADOW)
            .clip(DEVICE_ITEM_SHAPE)
            .background(Color.White)
            .height(metrics.scaledDp(42f))
            .padding(start = metrics.scaledDp(16f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name all width left after the button; long names are cut to one
        // line with an ellipsis instead of pushing the button out.
        Text(
            text = device.displayName,
            modifier = Modifier.weight(1f),
            color = Color(0xF2000000),
            fontSize = metrics.scaledSp(14f),
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Same scaled 42 dp as the row height, so the circular tap target fills the row
        // vertically.
        Box(
            modifier = Modifier
                .size(metrics.scaledDp(42f))
                .clip(CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // Remove icon: filled circle with a diagonal cross
            Canvas(modifier = Modifier.size(metrics.scaledDp(20f))) {
                // With no radius or center given, the circle fills the canvas: radius is half the
                // smaller side, centered.
                drawCircle(color = Color(0xFFF2F4F8))
                // For a 20 px canvas the inset is 6.8 px, so each stroke runs from 6.8 to 13.2 on
                // both axes and stays well inside the circle.
                val inset = size.minDimension * 0.34f
                // Top-left to bottom-right stroke; the second line below mirrors it horizontally
                // to complete the cross.
                drawLine(
                    color = Color(0xF2000000),
                    start = Offset(inset, inset),
                    end = Offset(size.width - inset, size.height - inset),
                    strokeWidth = 1.6.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = Color(0xF2000000),
                    start = Offset(size.width - inset, inset),
                    end = Offset(inset, size.height - inset),
                    strokeWidth = 1.6.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

@Composable
private fun DeviceUnbindEmptyState(
    metrics: AirPushLayoutMetrics,
    modifier: Modifier,
) {
    // The bottom padding shrinks the area the content is centered in, so the image and text sit 45
    // scaled dp above the true middle of the weighted area.
    Box(
        modifier = modifier.padding(bottom = metrics.scaledDp(90f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // contentDescription is null, so accessibility services treat the image as decorative
            // and read only the text below.
            Image(
                painter = painterResource(R.drawable.airpush_unbind_empty),
                contentDescription = null,
                modifier = Modifier.size(
                    width = metrics.scaledDp(104f),
                    height = metrics.scaledDp(118f),
                ),
            )
            Spacer(modifier = Modifier.height(metrics.scaledDp(18f)))
            Text(
                text = stringResource(R.string.device_unbind_empty),
                color = Color(0x59000000),
                fontSize = metrics.scaledSp(16f),
            )
        }
    }
}
