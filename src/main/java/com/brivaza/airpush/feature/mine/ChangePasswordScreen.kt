/*
 * Renders a change-password screen that shows the account email in a card with a button to request
 * a reset link, then switches to a confirmation card with a return-to-login button once the caller
 * reports the link was sent. The screen holds no state of its own: isSubmitting, isResetLinkSent
 * and errorMessage come from the caller, and taps go back out only through the three callbacks.
 * All sizes pass through the metrics from AirPushLayoutFrame, so dp and sp values scale, with
 * separate landscape and portrait numbers. Both branches share the shape, shadow and color
 * constants declared below.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

/**
 * Shared by the email card and ResetLinkSentCard so both cards get the same corners and shadow.
 */
private val CHANGE_PASSWORD_CARD_SHAPE = RoundedCornerShape(10.dp)
private val CHANGE_PASSWORD_CARD_SHADOW = Shadow(
    color = Color(0x1AC8CDD8),
    offset = DpOffset(0.dp, 4.dp),
    radius = 11.2.dp,
    spread = 2.dp,
)
private val CHANGE_PASSWORD_BUTTON_SHAPE = RoundedCornerShape(12.dp)
/**
 * ChangePasswordButton fades this single color to 0.45 alpha when disabled instead of using a
 * second color.
 */
private val CHANGE_PASSWORD_BUTTON_COLOR = Color(0xFF2E76FE)

@Composable
fun ChangePasswordScreen(
    email: String,
    isSubmitting: Boolean,
    isResetLinkSent: Boolean,
    errorMessage: String?,
    onConfirmEmail: () -> Unit,
    onBack: () -> Unit,
    onReturnToLogin: () -> Unit,
    modifier: Modifier,
) {
    AirPushLayoutFrame(
        modifier = modifier.airPushSecondaryPageBackground(),
    ) { metrics ->
        val contentWidthFraction = if (metrics.isLandscape) 0.58f else 0.7973f
        // Applied after statusBarsPadding, so this gap starts below the status bar rather than at
        // the top of the screen.
        val topPadding = metrics.scaledDp(if (metrics.isLandscape) 22f else 94f)
        // The Box stacks the back navigation, declared last, on top of the column, so it is not
        // pushed down by the column's content.
        Box(modifier = Modifier.fillMaxSize()) {
            val verticalGap = metrics.scaledDp(if (metrics.isLandscape) 18f else 42f)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(top = topPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.profile_change_password),
                    fontSize = metrics.scaledSp(24f),
                    fontWeight = FontWeight.Bold,
                    color = AirPushColors.textPrimary,
                )
                Spacer(modifier = Modifier.height(verticalGap))

                // Once isResetLinkSent is true, this branch wins: the email card, submit button
                // and error text are hidden whatever isSubmitting or errorMessage hold.
                if (isResetLinkSent) {
                    ResetLinkSentCard(
                        metrics = metrics,
                        modifier = Modifier.fillMaxWidth(contentWidthFraction),
                    )
                    Spacer(
                        modifier = Modifier.height(
                            metrics.scaledDp(if (metrics.isLandscape) 18f else 28f),
                        ),
                    )
                    ChangePasswordButton(
                        metrics = metrics,
                        text = stringResource(R.string.change_password_return_login),
                        onClick = onReturnToLogin,
                        isEnabled = true,
                        modifier = Modifier.fillMaxWidth(contentWidthFraction),
                    )
                } else {
                    // dropShadow comes before clip so the shadow draws outside the rounded bounds
                    // instead of being cut off. height comes before padding, so 50 scaled dp is
                    // the full card height, padding included.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(contentWidthFraction)
                            .dropShadow(CHANGE_PASSWORD_CARD_SHAPE, CHANGE_PASSWORD_CARD_SHADOW)
                            .clip(CHANGE_PASSWORD_CARD_SHAPE)
                            .background(Color.White)
                            .height(metrics.scaledDp(50f))
                            .padding(
                                horizontal = metrics.scaledDp(16f),
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Kept to one line so a long email cannot grow past the card's fixed
                        // height.
                        Text(
                            text = email,
                            fontSize = metrics.scaledSp(14f),
                            color = AirPushColors.textPrimary,
                            maxLines = 1,
                        )
                    }

                    Spacer(
                        modifier = Modifier.height(
                            metrics.scaledDp(if (metrics.isLandscape) 16f else 28f),
                        ),
                    )

                    // The label swaps to the sending text while a request is in flight, giving
                    // feedback alongside the disabled button.
                    val confirmText = if (isSubmitting) {
                        stringResource(R.string.change_password_sending)
                    } else {
                        stringResource(R.string.change_password_confirm_email)
                    }
                    // The button stays disabled for a blank email or while submitting, so repeated
                    // taps cannot start overlapping requests. For example, an email of "  " fails
                    // isNotBlank and leaves the button faded and unclickable.
                    ChangePasswordButton(
                        metrics = metrics,
                        text = confirmText,
                        onClick = onConfirmEmail,
                        isEnabled = email.isNotBlank() && !isSubmitting,
                        modifier = Modifier.fillMaxWidth(contentWidthFraction),
                    )
                    // The error shows only in the form branch, and only when it is non-null and
                    // not blank. The smart cast from isNullOrBlank lets errorMessage pass as a
                    // plain String below.
                    if (!errorMessage.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(metrics.scaledDp(12f)))
                        Text(
                            text = errorMessage,
                            fontSize = metrics.scaledSp(12f),
                            color = Color(0xFFFF7070),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(contentWidthFraction),
                        )
                    }
                }
            }

            // statusBarsPadding keeps the back control below the status bar, matching the column's
            // inset.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.Unspecified,
                Modifier.statusBarsPadding(),
            )
        }
    }
}

/**
 * Draws the confirmation card at a fixed height of 126 or 154 scaled dp, depending on orientation.
 * It stacks the sent message above a 46 dp image, reusing the card shape and shadow so it matches
 * the email card it replaces.
 */
@Composable
private fun ResetLinkSentCard(
    metrics: AirPushLayoutMetrics,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .dropShadow(CHANGE_PASSWORD_CARD_SHAPE, CHANGE_PASSWORD_CARD_SHADOW)
            .clip(CHANGE_PASSWORD_CARD_SHAPE)
            .background(Color.White)
            .height(metrics.scaledDp(if (metrics.isLandscape) 126f else 154f))
            .padding(
                horizontal = metrics.scaledDp(20f),
                vertical = metrics.scaledDp(18f),
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.change_password_sent_message),
            modifier = Modifier.fillMaxWidth(),
            fontSize = metrics.scaledSp(14f),
            color = Color(0xF2000000),
            textAlign = TextAlign.Start,
            lineHeight = metrics.scaledSp(22f),
        )
        Spacer(modifier = Modifier.height(metrics.scaledDp(14f)))
        Image(
            painter = painterResource(R.drawable.airpush_change_password_sent),
            contentDescription = stringResource(R.string.change_password_sent_description),
            modifier = Modifier.size(metrics.scaledDp(46f)),
        )
    }
}

/**
 * Draws a fixed-height rounded button used by both branches. isEnabled drives both the look and
 * the behavior: the background fades to 0.45 alpha, and clickable ignores taps. clip comes before
 * background and clickable so the fill and the touch ripple stay inside the rounded shape.
 */
@Composable
private fun ChangePasswordButton(
    metrics: AirPushLayoutMetrics,
    text: String,
    onClick: () -> Unit,
    isEnabled: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .height(metrics.scaledDp(44f))
            .clip(CHANGE_PASSWORD_BUTTON_SHAPE)
            .background(
                CHANGE_PASSWORD_BUTTON_COLOR.copy(alpha = if (isEnabled) 1f else 0.45f),
            )
            .clickable(enabled = isEnabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = metrics.scaledSp(16f),
            fontWeight = FontWeight.Medium,
            color = Color.White,
        )
    }
}
