/*
 * Shows a password-reset screen over a white frame, with a header gradient and a title on top.
 * Below them it shows one of two states, chosen by isResetLinkSent: an email form that sends
 * AccountUiAction.RequestPasswordReset through onAction, or a confirmation card whose button calls
 * onReturnToLogin. The caller supplies uiState.isLoading, message and isErrorMessage, so the
 * screen only reads them. The only state it owns is the typed email.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.brivaza.airpush.core.designsystem.AirPushAuthenticationHeaderGradient
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import java.util.UUID

/**
 * Shape shared by the card's dropShadow and clip, so the shadow outline matches the clipped white
 * card.
 */
private val FORGOT_CARD_SHAPE = RoundedCornerShape(10.dp)

private val FORGOT_CARD_SHADOW =
    Shadow(
        radius = 11.2.dp,
        color = Color(0x1AC8CDD8),
        spread = 2.dp,
        offset = DpOffset(0.dp, 4.dp),
    )

@Composable
fun ForgotPasswordScreen(
    uiState: AccountUiState, message: String?, isErrorMessage: Boolean, isResetLinkSent: Boolean, onAction: (AccountUiAction) -> Unit, onBack: () -> Unit, onReturnToLogin: () -> Unit, modifier: Modifier
) {
    // rememberSaveable keeps the typed email across recomposition and across configuration changes
    // such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    // The metrics lambda parameter drives every size and breakpoint below, so layout adapts to
    // landscape and scaled dimensions.
    AirPushLayoutFrame(modifier.background(Color.White)) { metrics ->
        val width = if (metrics.isLandscape) 0.58f else 0.7973f
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The gradient is the first child of the Box, so the column and back navigation draw
            // over it; it is 160 scaled dp tall in landscape and 220 in portrait.
            AirPushAuthenticationHeaderGradient(Modifier.fillMaxWidth().height(metrics.scaledDp(if (metrics.isLandscape) 160f else 220f)))
            // Side padding centres a block of the chosen width fraction: in portrait (1 - 0.7973)
            // / 2 = 0.10135 goes to metrics.width for each side, and in landscape (1 - 0.58) / 2 =
            // 0.21.
            Column(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = metrics.width((1f - width) / 2f))
                    .padding(top = metrics.scaledDp(if (metrics.isLandscape) 56f else 96f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.forgot_title),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = metrics.scaledSp(27f),
                )
                Spacer(Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 24f else 40f)))
                // When the link is sent, the form and any message are replaced by the card, so
                // message text is never shown in that state.
                if (isResetLinkSent) {
                    Column(
                        Modifier.fillMaxWidth()
                            .dropShadow(
                                FORGOT_CARD_SHAPE,
                                FORGOT_CARD_SHADOW,
                            ).clip(FORGOT_CARD_SHAPE).background(Color.White)
                            .padding(
                                horizontal =
                                    metrics.scaledDp(
                                        20f,
                                    ),
                                vertical = metrics.scaledDp(24f),
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.forgot_sent_message),
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xF2000000),
                            fontSize = metrics.scaledSp(14f),
                            lineHeight = metrics.scaledSp(20f),
                        )
                        Spacer(Modifier.height(metrics.scaledDp(22f)))
                        Image(
                            painterResource(R.drawable.airpush_change_password_sent),
                            stringResource(R.string.forgot_sent_description),
                            Modifier.size(metrics.scaledDp(46f)),
                        )
                        Spacer(Modifier.height(metrics.scaledDp(28f)))
                        // The true argument keeps this button always active, unlike the form's
                        // button, which depends on loading and input.
                        AccountPrimaryButton(
                            metrics,
                            stringResource(R.string.forgot_return_login),
                            true,
                            onReturnToLogin,
                        )
                    }
                } else {
                    AccountInputField(
                        metrics,
                        email,
                        { email = it.trim() },
                        stringResource(R.string.forgot_email_hint),
                        KeyboardType.Email,
                    )
                    Spacer(Modifier.height(metrics.scaledDp(28f)))
                    // While uiState.isLoading is true, the label switches to the sending text and
                    // the button is gated off. It is also gated off when the trimmed email is
                    // blank, so a request needs non-blank input and no request in flight.
                    AccountPrimaryButton(
                        metrics,
                        if (uiState.isLoading) stringResource(R.string.change_password_sending) else stringResource(R.string.forgot_confirm_email),
                        !uiState.isLoading && email.isNotBlank(),
                    ) {
                        // Each tap generates a fresh random UUID string and sends it alongside the
                        // current email, so two taps never carry the same value.
                        onAction(
                            AccountUiAction.RequestPasswordReset(
                                email,
                                UUID.randomUUID().toString(),
                            ),
                        )
                    }
                    // Null, empty and whitespace-only messages are all skipped, along with their
                    // spacer, so no gap appears under the button.
                    if (!message.isNullOrBlank()) {
                        Spacer(Modifier.height(metrics.scaledDp(10f)))
                        // Error messages use a fixed red colour, and other messages use the design
                        // system's secondary text colour.
                        Text(
                            message,
                            Modifier.fillMaxWidth(),
                            color = if (isErrorMessage) Color(0xFFFF7070) else AirPushColors.textSecondary,
                            fontSize = metrics.scaledSp(12f),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // Declared last in the Box so it draws above the gradient and content;
            // statusBarsPadding keeps it below the system status bar, as with the column.
            AirPushSecondaryBackNavigation(
                onBack,
                stringResource(R.string.profile_back),
                Color.White,
                Modifier.statusBarsPadding(),
            )
        }
    }
}
