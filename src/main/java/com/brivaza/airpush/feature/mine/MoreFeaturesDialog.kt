/*
 * Draws a full-screen modal dialog in Compose: a dimmed backdrop with a white rounded card that
 * holds a title, an optional illustration and message, and one to three action buttons.
 * MoreFeaturesStyleDialog passes its content to the container, which measures the space left
 * inside the system bars and chooses a card width; the dialog then wraps the content in the card
 * and picks a button layout from the labels and actions it was given. Button widths depend on
 * measured label text, so measurement and drawing share one text style and padding constant.
 * MoreFeaturesDialog is a preset that shows only a single confirm button.
 */
package com.brivaza.airpush.feature.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaza.airpush.core.designsystem.AirPushColors
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

private val MORE_DIALOG_SHAPE = RoundedCornerShape(20.dp)
private val MORE_DIALOG_BUTTON_SHAPE = RoundedCornerShape(50)
private val MORE_DIALOG_SCRIM = Color.Black.copy(alpha = 0.5f)
private val MORE_DIALOG_HORIZONTAL_PADDING = 24.dp
private val MORE_DIALOG_ACTION_SPACING = 12.dp
private val MORE_DIALOG_BUTTON_PADDING = 12.dp
private val MORE_DIALOG_BUTTON_MIN_HEIGHT = 48.dp

/**
 * Because onDismiss is onConfirm, the back button also confirms. The null dismissLabel means only
 * the primary button appears, and the null onOutsideClick makes taps on the backdrop do nothing.
 */
@Composable
fun MoreFeaturesDialog(onConfirm: () -> Unit, modifier: Modifier = Modifier) {
    MoreFeaturesStyleDialog(
        title = stringResource(R.string.mine_more_dialog_title),
        message = null,
        primaryLabel = stringResource(R.string.mine_more_dialog_confirm),
        onPrimary = onConfirm,
        onDismiss = onConfirm,
        dismissLabel = null,
        onOutsideClick = null,
        modifier = modifier,
    )
}

/**
 * The back button always calls onDismiss, even when dismissLabel is null and no dismiss button is
 * shown. The kind of scrolling and the button arrangement are worked out from the size the
 * container reports.
 */
@Composable
fun MoreFeaturesStyleDialog(
    title: String,
    message: String?,
    primaryLabel: String,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String?,
    onOutsideClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    secondaryAction: MoreFeaturesDialogAction? = null,
    illustration: (@Composable () -> Unit)? = null,
    shouldKeepActionsVisible: Boolean = false,
) {
    BackHandler(onBack = onDismiss)

    MoreFeaturesDialogContainer(
        modifier = modifier,
        onOutsideClick = onOutsideClick,
    ) { dialogWidth, availableHeight ->
        val isCompactDialog = availableHeight < 400.dp ||
            LocalDensity.current.fontScale > 1.3f
        // When compact, the whole card scrolls, buttons included. With shouldKeepActionsVisible
        // set, only the body scrolls, so the buttons stay visible, unless the height is under
        // 250dp. Non-compact cards never scroll as a whole.
        val shouldScrollWholeCard =
            if (isCompactDialog) {
                if (shouldKeepActionsVisible) availableHeight < 250.dp else true
            } else {
                false
            }
        // A single scroll state drives either the whole card or the body. The two branches never
        // apply it together, so it is attached to only one scroller at a time.
        val scrollState = rememberScrollState()
        MoreFeaturesDialogCard(
            modifier =
                Modifier
                    .width(dialogWidth)
                    .heightIn(max = availableHeight * 0.90f),
            scrollModifier = if (shouldScrollWholeCard) Modifier.verticalScroll(scrollState) else Modifier,
            title = title,
        ) {
            // The body and its top spacer are left out entirely when there is neither an
            // illustration nor a message.
            if (illustration != null || message != null) {
                Spacer(Modifier.height(16.dp))
                val bodyModifier =
                    if (shouldScrollWholeCard) {
                        Modifier.fillMaxWidth()
                    } else {
                        // weight(1f, fill = false) lets the body shrink below its natural height
                        // when the card reaches its 90% height cap. The body then scrolls within
                        // the leftover space while the buttons below stay in place.
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .verticalScroll(scrollState)
                    }
                Column(
                    modifier = bodyModifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    illustration?.invoke()
                    message?.let { text ->
                        Text(
                            text = text,
                            modifier = Modifier.fillMaxWidth(),
                            color = AirPushColors.textSecondary,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            val primaryAction = MoreFeaturesDialogAction(primaryLabel, onPrimary)
            val dismissAction = dismissLabel?.let { MoreFeaturesDialogAction(it, onDismiss) }

            when {
                // With both extra actions present, the primary button runs full width on top, and
                // the dismiss and secondary buttons sit below it as a pair, both with non-primary
                // styling.
                secondaryAction != null && dismissAction != null -> {
                    MoreFeaturesDialogButton(
                        action = primaryAction,
                        isPrimary = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(MORE_DIALOG_ACTION_SPACING))
                    MoreFeaturesDialogActionPair(
                        first = dismissAction,
                        second = secondaryAction,
                        isSecondPrimary = false,
                    )
                }

                dismissAction != null ->
                    MoreFeaturesDialogActionPair(
                        first = dismissAction,
                        second = primaryAction,
                        isSecondPrimary = true,
                    )

                else -> {
                    // When the label fits, the lone primary button is 37% of the dialog width, but
                    // never narrower than its label needs and never wider than the card's inner
                    // width. For example, a 360dp dialog gives 312dp inside and 133.2dp at 37%. A
                    // label needing 104dp keeps 133.2dp, while one needing 320dp is clamped to
                    // 312dp.
                    val contentWidth =
                        (dialogWidth - MORE_DIALOG_HORIZONTAL_PADDING * 2).coerceAtLeast(0.dp)
                    val primaryWidth =
                        (dialogWidth * 0.37f)
                            .coerceAtLeast(minimumActionWidth(primaryAction.label))
                            .coerceAtMost(contentWidth)
                    MoreFeaturesDialogButton(
                        action = primaryAction,
                        isPrimary = true,
                        modifier = Modifier.width(primaryWidth),
                    )
                }
            }
        }
    }
}

/**
 * Fills the screen with the scrim and keeps everything inside the system bars, so maxWidth and
 * maxHeight describe only the usable area. The content lambda receives the chosen card width and
 * that full usable height.
 */
@Composable
private fun MoreFeaturesDialogContainer(
    modifier: Modifier,
    onOutsideClick: (() -> Unit)?,
    content: @Composable (dialogWidth: androidx.compose.ui.unit.Dp, availableHeight: androidx.compose.ui.unit.Dp) -> Unit,
) {
    // The tap detector is remembered once, so it reads the callback through this State to always
    // call the newest onOutsideClick.
    val currentOutsideClick = rememberUpdatedState(onOutsideClick)
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .background(MORE_DIALOG_SCRIM)
                .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.Center,
    ) {
        val outsideClickHandler = remember(currentOutsideClick) {
            PointerInputEventHandler {
                detectTapGestures(onTap = { currentOutsideClick.value?.invoke() })
            }
        }
        // This layer sits behind the card and catches taps on the backdrop. The card is drawn
        // later, so it is on top and consumes its own taps first.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit, outsideClickHandler),
        )

        // Only landscape areas at least 600dp wide use the narrower 0.64 fraction. For example,
        // 1000dp gives 640dp, which the cap then reduces to 520dp. A 560dp-wide phone in landscape
        // gets 515.2dp.
        val widthFraction = if (maxWidth > maxHeight) {
            if (maxWidth >= 600.dp) 0.64f else 0.92f
        } else {
            0.92f
        }
        val dialogWidth = (maxWidth * widthFraction).coerceAtMost(520.dp)
        content(dialogWidth, maxHeight)
    }
}

/**
 * Draws the white rounded card with the title centred above the caller's content. It is marked as
 * a dialog for accessibility services.
 */
@Composable
private fun MoreFeaturesDialogCard(
    title: String,
    modifier: Modifier,
    scrollModifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Swallows taps on the card so they don't reach the outside-click layer.
    val cardHandler = remember {
        PointerInputEventHandler {
            detectTapGestures(onTap = {})
        }
    }
    // The clip comes before the background so the white fill is rounded. The scroll modifier comes
    // before the padding, so the padding scrolls along with the content.
    Column(
        modifier =
            modifier
                .clip(MORE_DIALOG_SHAPE)
                .background(Color.White)
                .semantics { dialog() }
                .pointerInput(Unit, cardHandler)
                .then(scrollModifier)
                .padding(
                    horizontal = MORE_DIALOG_HORIZONTAL_PADDING,
                    vertical = 28.dp,
                ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = AirPushColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        content()
    }
}

/**
 * Each button is a pill at least 48dp tall, filled with the primary colour or the cancel
 * background. Its onClick is the action's callback, and no ripple is drawn because indication is
 * null.
 */
@Composable
private fun MoreFeaturesDialogButton(
    action: MoreFeaturesDialogAction,
    isPrimary: Boolean,
    modifier: Modifier,
) {
    val colors = AirPushColors
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier =
            modifier
                .heightIn(min = MORE_DIALOG_BUTTON_MIN_HEIGHT)
                .clip(MORE_DIALOG_BUTTON_SHAPE)
                .background(
                    if (isPrimary) colors.primary else colors.dialogCancelBackground,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = action.onClick,
                )
                .padding(
                    horizontal = MORE_DIALOG_BUTTON_PADDING,
                    vertical = 10.dp,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = action.label,
            color = if (isPrimary) Color.White else colors.textSecondary,
            style = moreFeaturesDialogButtonTextStyle(),
        )
    }
}

/**
 * The same style is used for drawing labels and for measuring them in minimumActionWidth. Changing
 * one without the other would make the width checks wrong.
 */
@Composable
private fun moreFeaturesDialogButtonTextStyle(): TextStyle =
    LocalTextStyle.current.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )

/**
 * Measures the label in pixels, converts the result to dp, and adds the button's horizontal
 * padding on both sides. For example, a 150px label at density 2 gives 75dp plus 24dp, so 99dp.
 */
@Composable
private fun minimumActionWidth(label: String): Dp {
    val textMeasurer = rememberTextMeasurer()
    val contentWidth = textMeasurer.measure(label, moreFeaturesDialogButtonTextStyle()).size.width
    return with(LocalDensity.current) { contentWidth.toDp() } + MORE_DIALOG_BUTTON_PADDING * 2
}

/**
 * Shows two buttons side by side when half the width, minus the gap, fits the wider of the two
 * labels. Otherwise it stacks them. The stacked order puts the second action on top and the first
 * below it.
 */
@Composable
private fun MoreFeaturesDialogActionPair(
    first: MoreFeaturesDialogAction,
    second: MoreFeaturesDialogAction,
    isSecondPrimary: Boolean,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // For example, a 280dp row gives (280 − 12) / 2 = 134dp per button. If one label needs
        // 150dp, both buttons are stacked at full width instead.
        val pairWidth = (maxWidth - MORE_DIALOG_ACTION_SPACING) / 2
        val minimumWidth = maxOf(minimumActionWidth(first.label), minimumActionWidth(second.label))

        if (pairWidth >= minimumWidth) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                MoreFeaturesDialogButton(
                    action = first,
                    isPrimary = false,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(MORE_DIALOG_ACTION_SPACING))
                MoreFeaturesDialogButton(
                    action = second,
                    isPrimary = isSecondPrimary,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                MoreFeaturesDialogButton(
                    action = second,
                    isPrimary = isSecondPrimary,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(MORE_DIALOG_ACTION_SPACING))
                MoreFeaturesDialogButton(
                    action = first,
                    isPrimary = false,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
