/*
 * Renders the remote touch-pad page: a title, a three-way mode switch (mouse, touch, knob), a card
 * with an input surface, and a row of back/home/recents keys, all sized from screen-derived layout
 * metrics. Every user action ends as a TouchGesture passed to the caller's onGesture callback. Key
 * presses go out through simpleGesture, and knob steps through knobGesture. TouchPadScreen owns
 * the selected mode and passes it down. The surface uses the mode to choose between pointer
 * tracking, handled by TouchGestureDispatcher, and the clickable knob. Haptics go through
 * TouchHaptic and the nullable vibrator helpers at the end of the file, which do nothing when no
 * vibrator exists.
 */
package com.brivaza.airpush.feature.touch

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushDesignSpec
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground
import com.brivaza.airpush.core.model.TouchGesture
import com.brivaza.airpush.core.model.TouchGestureType

/**
 * Holds the selected mode and reports each change as an ordinal through onModeChanged, so the
 * caller can persist it and pass it back as initialModeOrdinal. Every outgoing gesture is routed
 * through currentOnGesture, so a recomposed onGesture lambda takes effect without recreating
 * children.
 */
@Composable
fun TouchPadScreen(
    onGesture: (TouchGesture) -> Boolean,
    modifier: Modifier = Modifier,
    initialModeOrdinal: Int = TouchPadMode.TOUCH.ordinal,
    onModeChanged: (Int) -> Unit = {},
) {
    val appContext = LocalContext.current
    // remember has no keys, so initialModeOrdinal is read once; later changes to it are ignored
    // while this screen stays composed. An out-of-range ordinal such as -1 or 7 falls back to
    // TOUCH through getOrElse.
    var mode by remember {
        mutableStateOf(
            TouchPadMode.entries.getOrElse(initialModeOrdinal) { TouchPadMode.TOUCH },
        )
    }
    // Resolved once per context; may be null on devices without a vibrator service, which
    // vibrateOneShot tolerates.
    val vibrator = remember(appContext) { touchVibrator(appContext) }
    val view = LocalView.current
    val haptic = remember(view, vibrator) { TouchHaptic(view, vibrator) }
    // The dispose callback and child lambdas read this holder, so they always call the newest
    // onGesture rather than the one captured at first composition.
    val currentOnGesture by rememberUpdatedState(onGesture)
    // Keyed on Unit, so it runs once. On leaving composition it sends CURSOR_HIDE, so a cursor
    // shown in mouse mode is not left visible after the page goes away.
    DisposableEffect(Unit) {
        onDispose { currentOnGesture(simpleGesture(TouchGestureType.CURSOR_HIDE)) }
    }
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    // Recalculated only when screen size or font scale changes, for example on rotation, not on
    // every recomposition.
    val metrics = remember(config.screenWidthDp, config.screenHeightDp, density.fontScale) {
        AirPushLayoutMetrics.calculate(
            config.screenWidthDp.dp,
            config.screenHeightDp.dp,
            density.fontScale,
        )
    }
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The Column below already applies statusBarsPadding, so the status bar height is subtracted
    // here to keep the title at the ratio height from the window top. Example: ratio height 60dp
    // and status bar 24dp gives a 36dp spacer plus 24dp padding, which is 60dp. If the status bar
    // is taller than the ratio height, the result is clamped to 0.
    val titleTop = maxOf(0.dp, metrics.height(AirPushDesignSpec.TouchPad.TITLE_TOP_RATIO) - statusBarTop)

    Box(
        modifier = modifier
            .fillMaxSize()
            .airPushSecondaryPageBackground(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(titleTop))
            Text(
                text = stringResource(R.string.touch_title),
                modifier = Modifier.fillMaxWidth(),
                color = AirPushColors.textPrimary,
                fontSize = AirPushDesignSpec.TouchPad.TITLE_TEXT_SIZE.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(metrics.height(AirPushDesignSpec.TouchPad.SEGMENT_TOP_RATIO)))

            // Re-selecting the current mode does nothing: no haptic and no callback. On a real
            // change it ticks and hides the cursor unless the new mode is MOUSE, then updates
            // state and notifies the caller, in that order. This also means TOUCH to KNOB sends a
            // hide.
            val updateMode: (TouchPadMode) -> Unit = { next ->
                if (next != mode) {
                    haptic.tick()
                    if (next != TouchPadMode.MOUSE) {
                        currentOnGesture(simpleGesture(TouchGestureType.CURSOR_HIDE))
                    }
                    mode = next
                    onModeChanged(next.ordinal)
                }
            }
            TouchModeSegments(
                metrics = metrics,
                mode = mode,
                onModeChange = updateMode,
            )

            Spacer(Modifier.height(metrics.height(AirPushDesignSpec.TouchPad.CARD_TOP_RATIO)))

            // Key presses click the haptic before sending the gesture. Pointer and knob gestures
            // pass straight through, and the surface handles their haptics.
            TouchPadCard(
                metrics = metrics,
                mode = mode,
                vibrator = vibrator,
                onGesture = { currentOnGesture(it) },
                onKeyPressed = { type ->
                    haptic.click()
                    currentOnGesture(simpleGesture(type))
                },
            )
        }
    }
}

/**
 * Draws a pill-shaped track with one pill per entry of modeItems. The selected entry gets a filled
 * background, the "on" icon and white text. Tapping any entry calls onModeChange, even the
 * selected one; TouchPadScreen filters that case out.
 */
@Composable
private fun TouchModeSegments(
    metrics: AirPushLayoutMetrics,
    mode: TouchPadMode,
    onModeChange: (TouchPadMode) -> Unit,
) {
    val rowHeight = metrics.height(AirPushDesignSpec.TouchPad.SEGMENT_HEIGHT_RATIO)
    Row(
        modifier = Modifier
            .width(metrics.width(AirPushDesignSpec.TouchPad.SEGMENT_WIDTH_RATIO))
            .height(rowHeight)
            .clip(RoundedCornerShape(rowHeight / 2f))
            .background(SEGMENT_BACKGROUND),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        modeItems.forEach { item ->
            val selected = item.mode == mode
            // Remembered by position inside forEach. This stays stable because modeItems is a
            // fixed list that never reorders.
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .width(metrics.width(AirPushDesignSpec.TouchPad.SEGMENT_ITEM_WIDTH_RATIO))
                    .height(rowHeight)
                    .clip(RoundedCornerShape(rowHeight / 2f))
                    .background(
                        if (selected) SEGMENT_SELECTED else Color.Transparent,
                    )
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) { onModeChange(item.mode) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(
                        if (selected) item.selectedIconRes else item.unselectedIconRes,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(metrics.width(AirPushDesignSpec.TouchPad.SEGMENT_ICON_RATIO)),
                )
                Spacer(Modifier.width(metrics.width(0.016f)))
                Text(
                    text = stringResource(item.labelRes),
                    color = if (selected) Color.White else AirPushColors.textPrimary,
                    fontSize = metrics.scaledSp(AirPushDesignSpec.TouchPad.SEGMENT_TEXT_SIZE),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Lays out the white card. The pad takes its preferred height unless the remaining space is
 * smaller, then comes a gap, then the fixed-height key row.
 */
@Composable
private fun TouchPadCard(
    metrics: AirPushLayoutMetrics,
    mode: TouchPadMode,
    vibrator: Vibrator?,
    onGesture: (TouchGesture) -> Boolean,
    onKeyPressed: (TouchGestureType) -> Unit,
) {
    val cardHeight = metrics.height(AirPushDesignSpec.TouchPad.CARD_HEIGHT_RATIO)
    val cardTopPadding = metrics.height(AirPushDesignSpec.TouchPad.CARD_TOP_PADDING_RATIO)
    val cardBottomPadding = metrics.height(AirPushDesignSpec.TouchPad.CARD_BOTTOM_PADDING_RATIO)
    val contentBottomMargin = metrics.height(0.0148f)
    val keyRowHeight = metrics.height(AirPushDesignSpec.TouchPad.KEY_BLOCK_HEIGHT_RATIO)
    // Space left inside the card after its vertical padding. The pad must share it with the bottom
    // margin and the key row.
    val contentHeight = cardHeight - cardTopPadding - cardBottomPadding
    val availableForPad = contentHeight - contentBottomMargin - keyRowHeight
    // Caps the pad so the key row is never pushed past the card's bottom. Example: card 400dp with
    // padding 20dp and 16dp gives content 364dp; minus margin 12dp and key row 60dp leaves 292dp.
    // A preferred pad height of 320dp is therefore cut to 292dp.
    val padHeight = minOf(
        metrics.height(AirPushDesignSpec.TouchPad.PAD_HEIGHT_RATIO),
        availableForPad,
    )

    Column(
        modifier = Modifier
            .width(metrics.width(AirPushDesignSpec.TouchPad.CARD_WIDTH_RATIO))
            .height(cardHeight)
            .dropShadow(TOUCH_CARD_SHAPE, TOUCH_CARD_SHADOW)
            .clip(TOUCH_CARD_SHAPE)
            .background(TOUCH_CARD_BACKGROUND)
            .padding(
                top = cardTopPadding,
                bottom = cardBottomPadding,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TouchPadSurface(
            metrics = metrics,
            mode = mode,
            vibrator = vibrator,
            onGesture = onGesture,
            modifier = Modifier
                .width(metrics.width(AirPushDesignSpec.TouchPad.PAD_WIDTH_RATIO))
                .height(padHeight),
        )
        Spacer(Modifier.height(contentBottomMargin))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(keyRowHeight),
            contentAlignment = Alignment.TopCenter,
        ) {
            TouchKeyRow(
                metrics = metrics,
                onKeyPressed = onKeyPressed,
            )
        }
    }
}

/**
 * The mode decides which input path is active. In KNOB mode it shows the knob and adds no pointer
 * handler, so taps reach the knob's clickables. In the other modes it shows three hint lines and
 * feeds raw pointer events to a TouchGestureDispatcher.
 */
@Composable
private fun TouchPadSurface(
    metrics: AirPushLayoutMetrics,
    mode: TouchPadMode,
    vibrator: Vibrator?,
    onGesture: (TouchGesture) -> Boolean,
    modifier: Modifier,
) {
    val pad = AirPushDesignSpec.TouchPad
    val viewConfiguration = LocalViewConfiguration.current
    val touchSlopPx = viewConfiguration.touchSlop
    val view = LocalView.current
    // A separate TouchHaptic from the one in TouchPadScreen, built with the same view and vibrator
    // keys.
    val haptic = remember(view, vibrator) { TouchHaptic(view, vibrator) }
    // The pointerInput coroutine lives across recompositions, so it reads the callback through
    // this holder instead of capturing onGesture directly.
    val currentOnGesture by rememberUpdatedState(onGesture)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(metrics.scaledDp(pad.PAD_CORNER_DP)))
            .background(PAD_BACKGROUND)
            .then(
                if (mode == TouchPadMode.KNOB) Modifier
                else Modifier.pointerInput(mode, haptic) {
                    val dispatcher = TouchGestureDispatcher(mode, haptic) { currentOnGesture(it) }
                    // awaitEachGesture loops for the life of the handler, running
                    // awaitTouchGesture once per touch sequence with the platform touch slop in
                    // pixels.
                    awaitEachGesture {
                        awaitTouchGesture(dispatcher, touchSlopPx)
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (mode == TouchPadMode.KNOB) {
            TouchKnobVisual(
                spec = pad,
                haptic = haptic,
                onConfirm = {
                    haptic.click()
                    currentOnGesture(simpleGesture(TouchGestureType.KNOB_PRESS))
                },
                onKnobStep = { direction ->
                    currentOnGesture(knobGesture(direction))
                },
            )
        } else {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.touch_area),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(pad.PAD_TITLE_TEXT_SIZE),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(metrics.height(0.018f)))
                // The three hint functions are only called here, outside the KNOB branch, so MOUSE
                // and TOUCH are the only modes that reach them.
                Text(
                    text = stringResource(hintTitleRes(mode)),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(pad.PAD_HINT_TEXT_SIZE),
                )
                Text(
                    text = stringResource(hintSwipeRes(mode)),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(pad.PAD_HINT_TEXT_SIZE),
                )
                Text(
                    text = stringResource(hintTapRes(mode)),
                    color = AirPushColors.textSecondary,
                    fontSize = metrics.scaledSp(pad.PAD_HINT_TEXT_SIZE),
                )
            }
        }
    }
}

/**
 * Draws a ring with rotate arrows and a centre confirm button. Tapping the left half of the ring
 * sends a step of -1 and the right half sends +1, each with a haptic tick. The inner button calls
 * onConfirm, which clicks and sends KNOB_PRESS.
 */
@Composable
private fun TouchKnobVisual(
    spec: AirPushDesignSpec.TouchPad,
    haptic: TouchHaptic,
    onConfirm: () -> Unit,
    onKnobStep: (Float) -> Unit,
) {
    val currentOnConfirm by rememberUpdatedState(onConfirm)
    val currentOnKnobStep by rememberUpdatedState(onKnobStep)
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The knob is sized by whichever constraint is tighter, so it stays circular and fits both
        // a wide pad and a short one.
        val knobSize = minOf(
            maxWidth * spec.KNOB_WIDTH_RATIO,
            maxHeight * spec.KNOB_HEIGHT_RATIO,
        )
        val innerSize = knobSize * spec.KNOB_INNER_RATIO
        val iconSize = knobSize * spec.KNOB_ARROW_RATIO
        // (knobSize - innerSize) / 2 is the ring width on each side, so a quarter of the
        // difference places each arrow half a ring width in from the edge. Example: knob 200dp and
        // inner 100dp give a 50dp ring, so the inset is 25dp.
        val iconInset = (knobSize - innerSize) / 4f

        Box(
            modifier = Modifier
                .size(knobSize)
                .clip(CircleShape)
                .background(KNOB_OUTER),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.airpush_touch_knob_rotate_left),
                contentDescription = stringResource(R.string.touch_hint_knob_swipe),
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = iconInset)
                    .size(iconSize),
            )
            Image(
                painter = painterResource(R.drawable.airpush_touch_knob_rotate_right),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = iconInset)
                    .size(iconSize),
            )
            // Two equal-weight halves cover the whole knob as tap targets, and the direction
            // depends only on which half is hit.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                val leftInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = leftInteraction,
                            indication = null,
                        ) {
                            haptic.tick()
                            currentOnKnobStep(-1f)
                        },
                )
                val rightInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = rightInteraction,
                            indication = null,
                        ) {
                            haptic.tick()
                            currentOnKnobStep(1f)
                        },
                )
            }
            // Declared after the halves' Row, so this box sits on top of them. A tap in the inner
            // circle goes to confirm rather than to a step.
            val confirmInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(innerSize)
                    .dropShadow(CircleShape, KNOB_INNER_SHADOW)
                    .clip(CircleShape)
                    .background(KNOB_INNER)
                    .clickable(
                        interactionSource = confirmInteraction,
                        indication = null,
                    ) { currentOnConfirm() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.touch_knob_confirm),
                    color = KNOB_CONFIRM_TEXT,
                    fontSize = spec.KNOB_CONFIRM_TEXT_SIZE.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Spreads the keyItems buttons evenly across the card. Each button reports its own gesture type to
 * onKeyPressed.
 */
@Composable
private fun TouchKeyRow(
    metrics: AirPushLayoutMetrics,
    onKeyPressed: (TouchGestureType) -> Unit,
) {
    val keyWidth = metrics.width(AirPushDesignSpec.TouchPad.KEY_WIDTH_RATIO)
    val keyHeight = metrics.height(AirPushDesignSpec.TouchPad.KEY_HEIGHT_RATIO)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        keyItems.forEach { item ->
            TouchKeyButton(
                metrics = metrics,
                item = item,
                keyWidth = keyWidth,
                keyHeight = keyHeight,
                onClick = { onKeyPressed(item.gestureType) },
            )
        }
    }
}

/**
 * One key: an icon at a fixed width and height with a caption under it. The whole column is the
 * tap target, with no ripple. The same label string serves as both the icon's content description
 * and the visible caption.
 */
@Composable
private fun TouchKeyButton(
    metrics: AirPushLayoutMetrics,
    item: TouchKeyItem,
    keyWidth: Dp,
    keyHeight: Dp,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(item.iconRes),
            contentDescription = stringResource(item.labelRes),
            modifier = Modifier
                .width(keyWidth)
                .height(keyHeight),
        )
        Spacer(Modifier.height(metrics.height(AirPushDesignSpec.TouchPad.KEY_LABEL_TOP_RATIO)))
        Text(
            text = stringResource(item.labelRes),
            color = AirPushColors.textSecondary,
            fontSize = AirPushDesignSpec.TouchPad.KEY_LABEL_TEXT_SIZE.sp,
        )
    }
}

/**
 * Order here sets the left-to-right order of the segments. Each entry pairs a mode with its label
 * and its selected and unselected icons.
 */
private val modeItems = listOf(
    TouchModeItem(
        TouchPadMode.MOUSE,
        R.string.touch_mode_mouse,
        R.drawable.airpush_touch_mode_mouse_on,
        R.drawable.airpush_touch_mode_mouse_off,
    ),
    TouchModeItem(
        TouchPadMode.TOUCH,
        R.string.touch_mode_touch,
        R.drawable.airpush_touch_mode_touch_on,
        R.drawable.airpush_touch_mode_touch_off,
    ),
    TouchModeItem(
        TouchPadMode.KNOB,
        R.string.touch_mode_knob,
        R.drawable.airpush_touch_mode_knob_on,
        R.drawable.airpush_touch_mode_knob_off,
    ),
)

/**
 * Order here sets the left-to-right key order; each entry maps a key to the gesture type it sends.
 */
private val keyItems = listOf(
    TouchKeyItem(TouchGestureType.BACK, R.string.touch_key_back, R.drawable.airpush_touch_key_back),
    TouchKeyItem(TouchGestureType.HOME, R.string.touch_key_home, R.drawable.airpush_touch_key_home),
    TouchKeyItem(TouchGestureType.RECENTS, R.string.touch_key_recents, R.drawable.airpush_touch_key_recents),
)

private val SEGMENT_BACKGROUND = Color(0xFFFFFFFF)
private val SEGMENT_SELECTED = Color(0xFF347DFD)
private val PAD_BACKGROUND = Color(0xFFF6F9FE)
private val TOUCH_CARD_BACKGROUND = Color(0xFFFFFFFF)
private val KNOB_OUTER = Color(0xFFE7EFFD)
private val KNOB_INNER = Color(0xFFFFFFFF)
private val KNOB_CONFIRM_TEXT = Color(0xBF000000)

/**
 * Shared by the card's shadow and its clip, so both follow the same outline.
 */
private val TOUCH_CARD_SHAPE = RoundedCornerShape(AirPushDesignSpec.TouchPad.CARD_CORNER_DP.dp)

private val TOUCH_CARD_SHADOW = Shadow(
    radius = 11.2.dp,
    color = Color(0x1AC8CDD8),
    spread = 2.dp,
    offset = DpOffset(0.dp, 4.dp),
)

private val KNOB_INNER_SHADOW = Shadow(
    radius = 8.dp,
    color = Color(0x14000000),
    spread = 0.dp,
    offset = DpOffset(0.dp, 2.dp),
)

/**
 * Encodes a knob step by putting direction (-1 or +1 from the knob halves) in the third numeric
 * slot, with the others at 0 except the last, which is 1.
 */
internal fun knobGesture(direction: Float): TouchGesture =
    TouchGesture(TouchGestureType.KNOB, 0f, 0f, direction, 0f, 1f)

/**
 * Builds a gesture that carries only its type: all numeric slots are 0 except the last, which is
 * 1, the same as knobGesture. It is used for key presses, KNOB_PRESS and CURSOR_HIDE.
 */
internal fun simpleGesture(type: TouchGestureType): TouchGesture =
    TouchGesture(type, 0f, 0f, 0f, 0f, 1f)

/**
 * Lower than HAPTIC_TAP_MS, so passing it to vibrateOneShot gives the tick effect.
 */
private const val HAPTIC_LIGHT_MS = 16L
/**
 * Threshold in vibrateOneShot: durations at or above this value play the click effect instead of
 * the tick.
 */
private const val HAPTIC_TAP_MS = 28L
private const val MOVE_INTERVAL_MS = 16L
private const val MOUSE_GAIN = 1.6f
private const val KNOB_STEP_PX = 60f

/**
 * Each of the three hint functions covers every mode with an exhaustive when, so adding a
 * TouchPadMode entry fails compilation until a string is chosen here.
 */
private fun hintTitleRes(mode: TouchPadMode): Int = when (mode) {
    TouchPadMode.MOUSE -> R.string.touch_hint_mouse_title
    TouchPadMode.TOUCH -> R.string.touch_hint_touch_title
    TouchPadMode.KNOB -> R.string.touch_hint_knob_title
}

private fun hintSwipeRes(mode: TouchPadMode): Int = when (mode) {
    TouchPadMode.MOUSE -> R.string.touch_hint_mouse_swipe
    TouchPadMode.TOUCH -> R.string.touch_hint_touch_swipe
    TouchPadMode.KNOB -> R.string.touch_hint_knob_swipe
}

private fun hintTapRes(mode: TouchPadMode): Int = when (mode) {
    TouchPadMode.MOUSE -> R.string.touch_hint_mouse_tap
    TouchPadMode.TOUCH -> R.string.touch_hint_touch_tap
    TouchPadMode.KNOB -> R.string.touch_hint_knob_tap
}

/**
 * From API 31 (S) the default vibrator comes from VibratorManager; older versions use the
 * deprecated VIBRATOR_SERVICE. The safe casts give null when the service is missing, and callers
 * must handle that.
 */
private fun touchVibrator(context: Context): Vibrator? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

/**
 * Declared on a nullable receiver so callers can pass the result of touchVibrator without a null
 * check; a null vibrator, or a device reporting no vibrator, returns at once.
 */
internal fun Vibrator?.vibrateOneShot(durationMillis: Long) {
    if (this == null || !hasVibrator()) return
    // runCatching catches any Throwable from building or playing the effect and discards it, so
    // haptics can never crash the caller.
    runCatching {
        // The duration only picks between two predefined effects and is never used as a length.
        // Example: 28 or 40 gives EFFECT_CLICK, while 16 gives EFFECT_TICK.
        val effect = if (durationMillis >= HAPTIC_TAP_MS) {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
        } else {
            VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
        }
        vibrate(effect)
    }
}
