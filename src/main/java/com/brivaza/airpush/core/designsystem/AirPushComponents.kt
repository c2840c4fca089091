/*
 * Shared Compose pieces for the AirPush screens, all sized through an AirPushLayoutMetrics value
 * rather than fixed dimensions. AirPushLayoutFrame reads the space it is given and the current
 * font scale, builds the metrics once per layout pass and hands them to its content, which passes
 * them on to the header, device card, switch, section title and menu row. The device card is meant
 * to pair with rememberAirPushDeviceCardHeight, which measures the same name and status text with
 * the same font sizes and padding ratios to pick a card height ahead of layout. Changing a text
 * style, padding or control ratio in the card without the same change in that function lets the
 * two drift apart.
 */
package com.brivaza.airpush.core.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

private val DEVICE_CARD_SHAPE = RoundedCornerShape(16.dp)
/**
 * Fills the card from a light blue at the top to near-white at the bottom.
 */
private val DEVICE_CARD_BACKGROUND = Brush.verticalGradient(
    listOf(Color(0xFFE8EFFD), Color(0xFFFEFDFD)),
)
/**
 * Offset 4dp downward so the shadow shows mostly under the card.
 */
private val DEVICE_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x26C8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp),
)

/**
 * These fractions go to metrics.width or metrics.height; CONNECTION_CONTROL_HEIGHT_RATIO is used
 * both to size the controls in AirPushDeviceCard and to reserve their height in
 * rememberAirPushDeviceCardHeight, so editing it changes both together.
 */
private const val CONNECTION_SWITCH_WIDTH_RATIO = 0.0987f
private const val CONNECTION_SWITCH_HEIGHT_RATIO = 0.0197f
private const val CONNECTION_CONTROL_WIDTH_RATIO = 0.3733f
private const val CONNECTION_CONTROL_HEIGHT_RATIO = 0.0443f
private const val CONNECTION_ICON_WIDTH_RATIO = 0.0533f
private const val CONNECTION_ICON_HEIGHT_RATIO = 0.0246f
private const val CONNECTION_TRAILING_SPACE_RATIO = 0.0373f
private const val CONNECTION_LABEL_GROUP_WIDTH_RATIO = 0.2373f

@Composable
fun AirPushLayoutFrame(
    modifier: Modifier,
    content: @Composable (AirPushLayoutMetrics) -> Unit,
) {
    // BoxWithConstraints exposes maxWidth and maxHeight, so the metrics are rebuilt whenever the
    // incoming constraints or the font scale change.
    BoxWithConstraints(modifier) {
        val metrics = AirPushLayoutMetrics.calculate(
            maxWidth,
            maxHeight,
            LocalDensity.current.fontScale,
        )
        Box(Modifier.fillMaxSize()) {
            content(metrics)
        }
    }
}

@Composable
fun AirPushHeader(
    metrics: AirPushLayoutMetrics,
    title: String,
    isCentered: Boolean,
    heightRatio: Float,
) {
    // The header height is a share of the frame height chosen by the caller, and the gradient
    // fills that whole box behind the title.
    Box(
        Modifier
            .fillMaxWidth()
            .height(metrics.height(heightRatio)),
    ) {
        AirPushPrimaryHeaderGradient(Modifier.fillMaxSize())
        Text(
            text = title,
            modifier = if (isCentered) {
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = metrics.height(0.055f))
            } else {
                Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = metrics.width(0.055f),
                        top = metrics.height(0.046f),
                    )
            },
            color = Color.White,
            fontSize = metrics.scaledSp(if (isCentered) 24f else 34f),
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun rememberAirPushDeviceCardHeight(
    metrics: AirPushLayoutMetrics,
    deviceName: String,
    statusText: String,
    minimumHeight: Dp,
    isHomeCard: Boolean,
): Dp {
    // Text is measured here, before layout, so a list can give every card a height that fits its
    // text instead of waiting for the card to measure itself.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // These styles mirror the name and status Text calls in AirPushDeviceCard, so the measured
    // height matches what the card draws.
    val nameStyle = LocalTextStyle.current.copy(
        fontSize = metrics.scaledSp(16f),
        fontWeight = FontWeight.SemiBold,
    )
    val statusStyle = LocalTextStyle.current.copy(
        fontSize = metrics.scaledSp(14f),
        fontWeight = FontWeight.Medium,
    )
    // Every input that changes the measured size is a key, so a new name, status, font scale or
    // minimum height triggers a remeasure, and nothing else does.
    return remember(
        textMeasurer,
        density,
        metrics,
        deviceName,
        statusText,
        minimumHeight,
        isHomeCard,
        nameStyle,
        statusStyle,
    ) {
        val nameWidth = metrics.width(0.4033f)
        // The 16dp cut equals the card's 9dp status dot plus its 7dp gap; the 34dp cut adds the
        // 18dp switch icon on top of that.
        val statusWidth = nameWidth - metrics.scaledDp(if (isHomeCard) 16f else 34f)
        // Constraints rejects a negative maxWidth, so a very narrow frame where the status width
        // drops to zero or below is clamped to 1px instead of throwing.
        val nameWidthPx = with(density) { nameWidth.roundToPx() }.coerceAtLeast(1)
        val statusWidthPx = with(density) { statusWidth.roundToPx() }.coerceAtLeast(1)
        val nameHeight = textMeasurer.measure(
            text = deviceName,
            style = nameStyle,
            constraints = Constraints(maxWidth = nameWidthPx),
        ).size.height
        val statusHeight = textMeasurer.measure(
            text = statusText,
            style = statusStyle,
            constraints = Constraints(maxWidth = statusWidthPx),
        ).size.height
        val textStackHeightPx = nameHeight + statusHeight
        // The extra 4 scaled dp matches the Spacer between name and status in the card.
        val textStackHeight = with(density) { textStackHeightPx.toDp() } +
            metrics.scaledDp(4f)
        val connectionHeight = if (isHomeCard) metrics.height(CONNECTION_CONTROL_HEIGHT_RATIO) else 0.dp
        // height(0.034f) equals the card's top plus bottom padding of height(0.017f) each. For
        // example, a 44dp text stack plus 4dp gives 48dp; if the padding comes to 27dp that is
        // 75dp, a home card adds the control row, say 35dp, for 110dp, and a 120dp minimum then
        // raises the result to 120dp.
        val actualCardHeight = textStackHeight +
            metrics.height(0.034f) +
            connectionHeight
        actualCardHeight.coerceAtLeast(minimumHeight)
    }
}

@Composable
fun AirPushDeviceCard(
    metrics: AirPushLayoutMetrics,
    appearance: AirPushDeviceCardAppearance,
    deviceName: String,
    statusText: String,
    isConnected: Boolean,
    isWifiConnected: Boolean,
    showConnectionControls: Boolean,
    bluetoothLabel: String,
    wifiLabel: String,
    onBluetoothClick: () -> Unit,
    onWifiClick: () -> Unit,
    isBluetoothActionEnabled: Boolean,
    isWifiActionEnabled: Boolean,
    modifier: Modifier,
    showDeviceSwitchAffordance: Boolean = false,
    onCardClick: (() -> Unit)? = null,
    isBluetoothSwitchOn: Boolean = isConnected,
) {
    // The appearance only changes the corner radius; both branches below build the same modifier
    // chain.
    val isHome = appearance == AirPushDeviceCardAppearance.HOME
    val cardShape = if (isHome) {
        RoundedCornerShape(metrics.scaledDp(18f))
    } else {
        DEVICE_CARD_SHAPE
    }
    val cardContainerModifier = when (appearance) {
        // The shadow is drawn before clip so it is not cut off, and clickable comes after clip so
        // the press ripple stays inside the rounded shape.
        AirPushDeviceCardAppearance.HOME -> modifier
            .dropShadow(cardShape, DEVICE_CARD_SHADOW)
            .clip(cardShape)
            .then(if (onCardClick != null) Modifier.clickable(onClick = onCardClick) else Modifier)
            .background(DEVICE_CARD_BACKGROUND)

        AirPushDeviceCardAppearance.DEVICE -> modifier
            .dropShadow(cardShape, DEVICE_CARD_SHADOW)
            .clip(cardShape)
            .then(if (onCardClick != null) Modifier.clickable(onClick = onCardClick) else Modifier)
            .background(DEVICE_CARD_BACKGROUND)
    }
    // With SpaceBetween, and the top row taking all leftover height through weight, the connection
    // controls end up pinned to the bottom edge.
    Column(
        modifier = cardContainerModifier.padding(
            horizontal = metrics.width(0.045f),
            vertical = metrics.height(0.017f),
        ),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The product image takes 0.4 of the frame width and the full row height, scaled to
            // fit without cropping.
            Image(
                painter = painterResource(R.drawable.airpush_device_box),
                contentDescription = null,
                modifier = Modifier
                    .width(metrics.width(0.4f))
                    .fillMaxHeight(),
                contentScale = ContentScale.Fit,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    deviceName,
                    color = AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(16f),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(metrics.scaledDp(4f)))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Status dot: green-state colour when connected, otherwise the disconnected
                    // colour, matching the status text colour rule below.
                    Box(
                        Modifier
                            .size(metrics.scaledDp(9f))
                            .background(
                                if (isConnected) AirPushColors.Connected else AirPushColors.Disconnected,
                                CircleShape,
                            ),
                    )
                    Spacer(Modifier.width(metrics.scaledDp(7f)))
                    // weight(1f) lets the status text fill the row so the optional switch icon is
                    // pushed to the far end.
                    Text(
                        statusText,
                        modifier = Modifier.weight(1f),
                        color = if (isConnected) AirPushColors.Connected else AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(14f),
                        fontWeight = FontWeight.Medium,
                    )
                    if (showDeviceSwitchAffordance) {
                        Image(
                            painter = painterResource(R.drawable.airpush_device_switch),
                            contentDescription = null,
                            modifier = Modifier.size(metrics.scaledDp(18f)),
                        )
                    }
                }
            }
        }

        // Both controls get identical sizes, and SpaceBetween places them against the left and
        // right edges of the card.
        if (showConnectionControls) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                AirPushConnectionControl(
                    metrics = metrics,
                    label = bluetoothLabel,
                    iconRes = R.drawable.airpush_bluetooth,
                    checked = isBluetoothSwitchOn,
                    enabled = isBluetoothActionEnabled,
                    onClick = onBluetoothClick,
                    modifier = Modifier.size(
                        width = metrics.width(CONNECTION_CONTROL_WIDTH_RATIO),
                        height = metrics.height(CONNECTION_CONTROL_HEIGHT_RATIO),
                    ),
                )
                AirPushConnectionControl(
                    metrics = metrics,
                    label = wifiLabel,
                    iconRes = R.drawable.airpush_wifi,
                    checked = isWifiConnected,
                    enabled = isWifiActionEnabled,
                    onClick = onWifiClick,
                    modifier = Modifier.size(
                        width = metrics.width(CONNECTION_CONTROL_WIDTH_RATIO),
                        height = metrics.height(CONNECTION_CONTROL_HEIGHT_RATIO),
                    ),
                )
            }
        }
    }
}

@Composable
private fun AirPushConnectionControl(
    metrics: AirPushLayoutMetrics,
    label: String,
    iconRes: Int,
    checked: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The corner radius height(0.02215f) is half of the control height ratio 0.0443, giving fully
    // rounded ends; the whole pill is the click target, and enabled only blocks clicks without
    // changing how it looks.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(metrics.height(0.02215f)))
            .clickable(enabled = enabled, onClick = onClick)
            .background(AirPushColors.primary.copy(alpha = 0.04f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label share a fixed-width group, so the switch starts at the same position
        // in both controls whatever the label length.
        Row(
            modifier = Modifier.width(metrics.width(CONNECTION_LABEL_GROUP_WIDTH_RATIO)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(
                    width = metrics.width(CONNECTION_ICON_WIDTH_RATIO),
                    height = metrics.height(CONNECTION_ICON_HEIGHT_RATIO),
                ),
                contentScale = ContentScale.Fit,
            )
            Text(
                label,
                color = AirPushColors.primary,
                fontSize = metrics.scaledSp(14f),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The switch only shows state; taps are handled by the surrounding control.
        AirPushSwitch(metrics, checked)
        Spacer(Modifier.width(metrics.width(CONNECTION_TRAILING_SPACE_RATIO)))
    }
}

@Composable
fun AirPushSwitch(
    metrics: AirPushLayoutMetrics,
    isChecked: Boolean,
) {
    // Track colour and thumb side both follow isChecked; the switch has no click handling of its
    // own.
    val trackColor = if (isChecked) AirPushColors.primary else AirPushColors.Inactive
    Box(
        Modifier
            .size(
                width = metrics.width(CONNECTION_SWITCH_WIDTH_RATIO),
                height = metrics.height(CONNECTION_SWITCH_HEIGHT_RATIO),
            )
            .clip(RoundedCornerShape(metrics.height(0.00985f)))
            .background(trackColor),
    ) {
        // The 14dp white thumb sits 2dp in from whichever end it is aligned to, at the end when
        // checked and at the start otherwise.
        Box(
            Modifier
                .align(if (isChecked) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(horizontal = metrics.scaledDp(2f))
                .size(metrics.scaledDp(14f))
                .background(Color.White, CircleShape),
        )
    }
}

@Composable
fun AirPushSectionTitle(
    metrics: AirPushLayoutMetrics,
    title: String,
    modifier: Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // A 5 by 22 scaled-dp rounded bar in the primary colour marks the start of the title.
        Box(
            Modifier
                .size(width = metrics.scaledDp(5f), height = metrics.scaledDp(22f))
                .clip(RoundedCornerShape(metrics.scaledDp(3f)))
                .background(AirPushColors.primary),
        )
        Spacer(Modifier.width(metrics.scaledDp(9f)))
        Text(
            title,
            color = AirPushColors.textPrimary,
            fontSize = metrics.scaledSp(20f),
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun AirPushMenuRow(
    metrics: AirPushLayoutMetrics,
    iconRes: Int,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The row sets no height of its own, so the caller's modifier or the content decides it; clip
    // comes before clickable so the ripple follows the 10dp corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(metrics.scaledDp(10f)))
            .clickable(onClick = onClick)
            .background(Color.White)
            .padding(horizontal = metrics.scaledDp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(metrics.scaledDp(22f)),
        )
        Spacer(Modifier.width(metrics.scaledDp(13f)))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                title,
                color = AirPushColors.textPrimary,
                fontSize = metrics.scaledSp(15f),
                fontWeight = FontWeight.Medium,
            )
            // A null subtitle drops both the text and its spacer, leaving the title alone in the
            // column; a long subtitle is cut to one line with an ellipsis.
            if (subtitle != null) {
                Spacer(Modifier.height(metrics.scaledDp(2f)))
                Text(
                    subtitle,
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(10f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
