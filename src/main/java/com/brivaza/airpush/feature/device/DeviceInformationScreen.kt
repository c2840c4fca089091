/*
 * Builds the device information page from DeviceUiState: a header with back navigation, a summary
 * card with the device name, and a card of label/value rows. Device fields are read only when both
 * the session and the selected device report a connection. Otherwise each row falls back to the
 * localized "unavailable" string. onRefresh runs when the screen enters composition. All sizes
 * scale through the AirPushLayoutMetrics that AirPushLayoutFrame supplies, and the private
 * extensions at the end turn nullable strings and byte counts into display text.
 */
package com.brivaza.airpush.feature.device

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.Image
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.AirPushSecondaryPageStyle
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

import java.util.Locale

/**
 * Shared by the summary card and the information card so both draw the same rounded outline and
 * shadow.
 */
private val DEVICE_INFO_CARD_SHAPE = RoundedCornerShape(16.dp)
private val DEVICE_INFO_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp),
)
/**
 * Muted colour for row values, which sets them apart from the labels drawn in
 * AirPushColors.textPrimary.
 */
private val DEVICE_INFO_VALUE_COLOR = Color(0x8C000000)

/**
 * Stateless screen: it reads uiState, reports refresh and back through callbacks, and holds no
 * state of its own apart from scroll position.
 */
@Composable
fun DeviceInformationScreen(
    uiState: DeviceUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    val selected = uiState.selectedDevice
    // Details are only shown while both the session and the selected device report a connection.
    val connected = selected?.takeIf { uiState.isConnected && it.isConnected }
    // When connected is null, details is null too, so every row and the summary name fall back to
    // the unavailable text.
    val details = connected?.details
    val unavailable = stringResource(R.string.device_info_unavailable)
    // List order is display order. Storage is read from the device object itself, while memory,
    // processor and system version come from details. Only the device ID row scrolls instead of
    // truncating.
    val rows = listOf(
        DeviceInformationRow(stringResource(R.string.device_info_system_version), details?.androidVersion.toSystemVersion(unavailable)),
        DeviceInformationRow(stringResource(R.string.device_info_processor), details?.processor.orUnknown(unavailable)),
        DeviceInformationRow(stringResource(R.string.device_info_storage), capacityText(connected?.storageAvailableBytes, connected?.storageTotalBytes, unavailable)),
        DeviceInformationRow(stringResource(R.string.device_info_memory), capacityText(details?.ramAvailableBytes, details?.ramTotalBytes, unavailable)),
        DeviceInformationRow(stringResource(R.string.device_info_app_version), connected?.softwareVersion.toAirPushVersion(unavailable)),
        DeviceInformationRow(stringResource(R.string.device_info_device_id), connected?.deviceId.orUnknown(unavailable), marquee = true),
    )
    // Keyed on Unit, so it runs once each time the screen enters composition, not on recomposition
    // when uiState changes.
    LaunchedEffect(Unit) { onRefresh() }
    AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(bottom = metrics.scaledDp(24f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DeviceInformationHeader(metrics, onBack)
            Spacer(Modifier.height(metrics.scaledDp(12f)))
            DeviceSummaryCard(metrics, connected?.displayName.orUnknown(unavailable))
            Spacer(Modifier.height(metrics.scaledDp(24f)))
            DeviceInformationCard(metrics, rows)
        }
    }
}

@Composable
private fun DeviceInformationHeader(metrics: AirPushLayoutMetrics, onBack: () -> Unit) {
    // The height takes the larger of the style's top bar height and the scaled 54, so the header
    // is never shorter than the shared top bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxOf(AirPushSecondaryPageStyle.TOP_BAR_HEIGHT, metrics.scaledDp(54f))),
        contentAlignment = Alignment.TopStart,
    ) {
        AirPushSecondaryBackNavigation(
            onBack = onBack,
            contentDescription = stringResource(R.string.device_info_back),
            iconTint = Color.Unspecified,
            modifier = Modifier.align(Alignment.TopStart),
        )
        // The title is centred in the whole Box rather than in the space beside the back button,
        // so it stays centred on screen whatever the button's width.
        Text(
            text = stringResource(R.string.device_information),
            modifier = Modifier.align(Alignment.Center),
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(24f),
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun DeviceSummaryCard(metrics: AirPushLayoutMetrics, deviceName: String) {
    // dropShadow comes before clip, so the shadow drawn outside the card's bounds is not cut off
    // by the rounded clip that follows.
    Row(
        modifier = Modifier
            .fillMaxWidth(0.8933f)
            .height(metrics.scaledDp(108f))
            .dropShadow(DEVICE_INFO_CARD_SHAPE, DEVICE_INFO_CARD_SHADOW)
            .clip(DEVICE_INFO_CARD_SHAPE)
            .background(Color.White)
            .padding(horizontal = metrics.scaledDp(18f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative image, so it has no content description for accessibility services.
        Image(
            painter = painterResource(com.brivaza.airpush.core.designsystem.R.drawable.airpush_device_box),
            contentDescription = null,
            modifier = Modifier.size(metrics.scaledDp(126f), metrics.scaledDp(66f)),
        )
        Spacer(Modifier.width(metrics.scaledDp(14f)))
        // The weight gives the name all width left after the image and spacer; a long name stays
        // on one line and ends in an ellipsis.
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

@Composable
private fun DeviceInformationCard(metrics: AirPushLayoutMetrics, rows: List<DeviceInformationRow>) {
    Column(
        modifier = Modifier
            .fillMaxWidth(0.8933f)
            .dropShadow(DEVICE_INFO_CARD_SHAPE, DEVICE_INFO_CARD_SHADOW)
            .clip(DEVICE_INFO_CARD_SHAPE)
            .background(Color.White)
            .padding(horizontal = metrics.scaledDp(18f)),
    ) {
        // Each row has a fixed scaled height. An empty list draws an empty card that keeps only
        // its horizontal padding.
        rows.forEachIndexed { index, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.scaledDp(48f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = row.label,
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(14f),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(metrics.scaledDp(12f)))
                // For marquee rows, soft wrap is off and overflow is Visible, so the whole value
                // is laid out on one line and basicMarquee scrolls it. Other rows are cut with an
                // ellipsis.
                Text(
                    text = row.value,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (row.marquee) Modifier.basicMarquee() else Modifier),
                    color = DEVICE_INFO_VALUE_COLOR,
                    fontSize = metrics.scaledSp(13f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = if (row.marquee) TextOverflow.Visible else TextOverflow.Ellipsis,
                    softWrap = !row.marquee,
                )
            }
            // Dividers go only between rows, so the last row has none below it.
            if (index < rows.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(AirPushColors.divider),
                )
            }
        }
    }
}

/**
 * Composable only because it calls stringResource. Both values must be present and the total above
 * zero, or the unavailable text is returned. For example, available 5368709120 and total
 * 68719476736 pass "5.0" and "64.0" to the format string.
 */
@Composable
private fun capacityText(available: Long?, total: Long?, unavailable: String): String = if (
    available != null && total != null && total > 0L
) {
    stringResource(R.string.device_info_capacity, available.toGigabytes(), total.toGigabytes())
} else {
    unavailable
}

private fun Long.toGigabytes(): String {
    // Divides by 1024³, so 1610612736 bytes gives 1.5. Locale.US keeps the decimal separator a dot
    // whatever the device locale.
    val gigabytes = this.toDouble() / (1024.0 * 1024.0 * 1024.0)
    return String.format(Locale.US, "%.1f", gigabytes)
}

/**
 * Null, empty and whitespace-only strings all map to the unavailable text.
 */
private fun String?.orUnknown(unavailable: String): String = this?.takeIf(String::isNotBlank) ?: unavailable

/**
 * Adds the prefix unless the value already starts with "Android" in any case: "14" becomes
 * "Android 14", while "android 14" is kept as is. The unavailable text is passed through
 * unprefixed.
 */
private fun String?.toSystemVersion(unavailable: String): String = orUnknown(unavailable).let { value ->
    if (value == unavailable) value else if (value.startsWith("Android", ignoreCase = true)) value else "Android $value"
}

/**
 * Unlike the system version, no space is inserted: "1.3.0" becomes "AirPush1.3.0". Values already
 * starting with "AirPush" in any case are left unchanged.
 */
private fun String?.toAirPushVersion(unavailable: String): String = orUnknown(unavailable).let { value ->
    if (value == unavailable) value else if (value.startsWith("AirPush", ignoreCase = true)) value else "AirPush$value"
}
