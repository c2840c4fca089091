/*
 * Renders the sign-in page with two methods, email plus password or email plus a six-digit code,
 * along with a Google button, register and forgot-password links, and the agreement row. Every
 * request leaves as an AccountUiAction through onAction, passed through requireAgreementOr
 * together with agreementChecked and a callback that opens the agreement dialog. Results come back
 * only through uiState, message and isErrorMessage. Effects read these to wipe the secrets once a
 * session exists, to raise a dialog for two specific errors, and to decide whether a code send
 * succeeded, which starts the resend countdown.
 */
package com.brivaza.airpush.feature.mine

import android.util.Patterns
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.brivaza.airpush.core.designsystem.AirPushAuthenticationHeaderGradient
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Caps the typed code and is also the exact length canLogin needs in code mode.
 */
private const val LOGIN_CODE_LENGTH = 6
/**
 * Counted down one per second by the countdown effect below.
 */
private const val LOGIN_CODE_RESEND_SECONDS = 60L
private val LOGIN_LINK_COLOR = Color(0xFF2E76FE)

@Composable
fun LoginScreen(
    uiState: AccountUiState,
    message: String?,
    isErrorMessage: Boolean,
    agreementChecked: Boolean,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onAction: (AccountUiAction) -> Unit,
    onForgotPassword: () -> Unit,
    onRegister: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    modifier: Modifier
) {
    var email by rememberSaveable { mutableStateOf("") }
    // The password and the code use plain remember, so they are never written to saved state.
    val passwordState = remember { mutableStateOf("") }
    // Visibility is saveable, unlike the password it belongs to.
    val passwordVisibleState = rememberSaveable { mutableStateOf(false) }
    var password by passwordState
    var passwordVisible by passwordVisibleState
    var code by remember { mutableStateOf("") }
    var isCodeLogin by rememberSaveable { mutableStateOf(false) }
    var showAgreementDialog by rememberSaveable { mutableStateOf(false) }
    // A non-null value shows RegistrationValidationDialog with this title and the current message;
    // closing the dialog sets it back to null.
    var dialogTitleRes by rememberSaveable { mutableStateOf<Int?>(null) }
    // Set on the send tap and cleared by the effect once loading has finished.
    var isSendingCode by remember { mutableStateOf(false) }
    // Holds the message as it was at the send tap, so an error already on screen can be told apart
    // from a new one.
    var messageAtCodeRequest by remember { mutableStateOf<String?>(null) }
    // Number of sends judged successful; every increase restarts the countdown effect.
    var codeRequestCount by rememberSaveable { mutableIntStateOf(0) }
    // cooldownSeconds and countdownRequestCount are both saveable. When the page is recreated, the
    // countdown effect runs again with an unchanged count, sees it already started, and resumes
    // from the saved seconds. For example, a countdown at 42 seconds goes on from 42 instead of
    // going back to 60.
    var cooldownSeconds by rememberSaveable { mutableLongStateOf(0L) }
    var countdownRequestCount by rememberSaveable { mutableIntStateOf(0) }

    // Once a session exists, the secrets are wiped so they do not stay in memory on this screen.
    LaunchedEffect(uiState.session) {
        // Keyed on the session, so this runs on each change of it, and only a non-null session
        // clears anything.
        if (uiState.session != null) {
            password = ""
            code = ""
            passwordVisible = false
        }
    }
    // Keyed on Unit, so it lives for the whole time the page is in composition and its dispose
    // runs once, when the page leaves.
    DisposableEffect(Unit) {
        ClearPasswordOnDispose(passwordState, passwordVisibleState)
    }

    // Resolved here because the effect and the inline message check compare message against these
    // texts.
    val accountMissingMessage = stringResource(R.string.login_page_account_missing_message)
    val googleLinkRequiredMessage = stringResource(R.string.login_page_google_link_required_message)

    // The two messages that need the user's attention are shown as a dialog instead of inline.
    // Linking a Google account goes through the password login, so that message also switches
    // back to it.
    LaunchedEffect(message, isErrorMessage) {
        // Matching is by text and only for error messages; any other error stays inline. The
        // effect is keyed on both values, so the same message arriving again unchanged does not
        // reopen a dialog the user has closed.
        if (isErrorMessage && !message.isNullOrBlank()) {
            when (message) {
                accountMissingMessage -> dialogTitleRes = R.string.login_page_account_missing_title
                googleLinkRequiredMessage -> {
                    isCodeLogin = false
                    dialogTitleRes = R.string.login_page_google_link_required_title
                }
            }
        }
    }

    // A send counts once its request has finished without a new error message. A failed send can
    // be retried at once; a sent code starts the countdown before it can be sent again.
    LaunchedEffect(isSendingCode, uiState.isLoading) {
        // The effect acts on the first change that finds a send pending and loading finished.
        if (isSendingCode && !uiState.isLoading) {
            isSendingCode = false
            // A send counts when no error is shown, or when the error is the one already on screen
            // at the tap. For example, if old error E is still showing and message is unchanged,
            // message == messageAtCodeRequest and the count goes up; a new error F differs, so the
            // count stays and the send is offered again at once.
            if (!isErrorMessage || message == messageAtCodeRequest) codeRequestCount += 1
        }
    }
    LaunchedEffect(codeRequestCount) {
        // Zero means no send has succeeded yet, so there is nothing to count down.
        if (codeRequestCount == 0) return@LaunchedEffect
        if (countdownRequestCount != codeRequestCount) {
            countdownRequestCount = codeRequestCount
            cooldownSeconds = LOGIN_CODE_RESEND_SECONDS
        }
        // Each tick waits one second and then subtracts one. A new count cancels this coroutine
        // and starts over at 60, and leaving the composition stops it with the remaining seconds
        // saved.
        while (cooldownSeconds > 0L) {
            delay(1_000L)
            cooldownSeconds -= 1L
        }
    }

    // Uses the platform email pattern; the email is already trimmed by its field.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    // Code mode needs exactly six digits, which the field filter guarantees are digits; password
    // mode needs any non-empty password.
    val canLogin = emailValid && if (isCodeLogin) code.length == LOGIN_CODE_LENGTH else password.isNotEmpty()
    // Sending is also blocked while any request is loading, while a send is pending, and during
    // the countdown.
    val canSendCode = emailValid && !uiState.isLoading && !isSendingCode && cooldownSeconds <= 0L
    val showAgreement = { showAgreementDialog = true }

    AirPushLayoutFrame(modifier.background(Color.White)) { metrics ->
        val inputWidth = if (metrics.isLandscape) 0.58f else 0.7973f

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AirPushAuthenticationHeaderGradient(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(metrics.scaledDp(if (metrics.isLandscape) 160f else 220f))
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = metrics.width((1f - inputWidth) / 2f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 36f else 64f)))
                Text(
                    text = stringResource(R.string.login_page_hello),
                    color = Color.White,
                    fontSize = metrics.scaledSp(27f),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(6f)))
                Text(
                    text = stringResource(R.string.login_page_welcome),
                    color = Color.White,
                    fontSize = metrics.scaledSp(14f),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 24f else 40f)))
                // Trimming on every edit means leading or trailing spaces never reach the request.
                AccountInputField(metrics, email, { email = it.trim() }, stringResource(R.string.login_page_email_hint), KeyboardType.Email)
                Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                if (isCodeLogin) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.weight(1f)) {
                            // Non-digits are dropped and input stops at the code length.
                            AccountInputField(metrics, code, { code = it.filter(Char::isDigit).take(LOGIN_CODE_LENGTH) }, stringResource(R.string.login_page_code_hint), KeyboardType.Number)
                        }
                        Spacer(modifier = Modifier.width(metrics.scaledDp(10f)))
                        // Checked in order: a pending send first, then the countdown with its
                        // seconds, then resend once any send has succeeded, else the first send.
                        // For example, after one send with 12 seconds left, the countdown text
                        // with 12 shows.
                        Text(
                            text = when {
                                isSendingCode -> stringResource(R.string.login_page_sending_code)
                                cooldownSeconds > 0L -> stringResource(R.string.login_page_resend_countdown, cooldownSeconds)
                                codeRequestCount > 0 -> stringResource(R.string.login_page_resend_code)
                                else -> stringResource(R.string.login_page_send_code)
                            },
                            color = LOGIN_LINK_COLOR.copy(alpha = if (canSendCode) 1f else 0.45f),
                            fontSize = metrics.scaledSp(14f),
                            modifier = Modifier
                                .clickable(enabled = canSendCode) {
                                    // The pending flag and the message snapshot are set before the
                                    // action is dispatched, so the send effect has something to
                                    // compare once loading ends.
                                    requireAgreementOr(agreementChecked, showAgreement) {
                                        isSendingCode = true
                                        messageAtCodeRequest = message
                                        onAction(AccountUiAction.SendEmailCode(email))
                                    }
                                }
                                .padding(vertical = metrics.scaledDp(8f))
                        )
                    }
                } else {
                    // The trailing lambda flips visibility; the flag resets to false once a
                    // session exists.
                    AccountPasswordField(metrics, password, { password = it }, stringResource(R.string.login_page_password_hint), passwordVisible) {
                        passwordVisible = !passwordVisible
                    }
                    Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                    Text(
                        text = stringResource(R.string.login_page_password_help),
                        color = LOGIN_LINK_COLOR,
                        fontSize = metrics.scaledSp(12f),
                        textAlign = TextAlign.End,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onForgotPassword)
                    )
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(28f)))
                // The agreement is checked before any request; a fresh id is made on every tap.
                AccountPrimaryButton(
                    metrics = metrics,
                    text = stringResource(if (uiState.isLoading) R.string.login_page_signing_in else R.string.login_page_login),
                    enabled = canLogin && !uiState.isLoading,
                    onClick = {
                        requireAgreementOr(agreementChecked, showAgreement) {
                            onAction(
                                if (isCodeLogin) {
                                    // The code path sends only the email and the code; only the
                                    // password path carries the generated id.
                                    AccountUiAction.AuthenticateEmail(email, code)
                                } else {
                                    AccountUiAction.AuthenticatePassword(email, password, UUID.randomUUID().toString())
                                }
                            )
                        }
                    }
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(14f)))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.login_page_register), color = AirPushColors.textSecondary, fontSize = metrics.scaledSp(13f))
                    Text(
                        text = stringResource(R.string.login_page_register_action),
                        color = LOGIN_LINK_COLOR,
                        fontSize = metrics.scaledSp(13f),
                        modifier = Modifier.clickable(onClick = onRegister)
                    )
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 28f else 56f)))
                Text(stringResource(R.string.login_page_other_methods), color = AirPushColors.textSecondary, fontSize = metrics.scaledSp(12f))
                Spacer(modifier = Modifier.height(metrics.scaledDp(14f)))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Switching the method keeps the email; the other method's secret is cleared.
                    Text(
                        text = stringResource(if (isCodeLogin) R.string.login_page_password_hint else R.string.ui_login_email),
                        color = LOGIN_LINK_COLOR,
                        fontSize = metrics.scaledSp(14f),
                        modifier = Modifier.clickable {
                            if (isCodeLogin) code = "" else password = ""
                            isCodeLogin = !isCodeLogin
                        }
                    )
                    Spacer(modifier = Modifier.width(metrics.scaledDp(24f)))
                    Image(
                        painter = painterResource(R.drawable.airpush_google_logo),
                        contentDescription = stringResource(R.string.login_page_google_description),
                        modifier = Modifier
                            .size(metrics.scaledDp(40f))
                            .clip(CircleShape)
                            .clickable(enabled = !uiState.isLoading) {
                                // The Google button is disabled while loading and goes through the
                                // same agreement check as the other requests.
                                requireAgreementOr(agreementChecked, showAgreement) {
                                    onAction(AccountUiAction.RequestGoogleSignIn)
                                }
                            }
                    )
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(20f)))
                AgreementRow(metrics, agreementChecked, onAgreementCheckedChange, onOpenUserAgreement, onOpenPrivacyPolicy)
                // Messages shown as a dialog are left out here so they do not appear twice.
                if (!message.isNullOrBlank() && !(isErrorMessage && (message == accountMissingMessage || message == googleLinkRequiredMessage))) {
                    Spacer(modifier = Modifier.height(metrics.scaledDp(10f)))
                    Text(
                        text = message,
                        color = if (isErrorMessage) Color(0xFFFF7070) else AirPushColors.textSecondary,
                        fontSize = metrics.scaledSp(12f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(24f)))
            }

            // Closing clears only the title. The message stays in the caller's state, and because
            // the effect keys have not changed, the dialog stays closed.
            dialogTitleRes?.let { titleRes ->
                RegistrationValidationDialog(stringResource(titleRes), message) { dialogTitleRes = null }
            }
            // Agreeing only checks the box and closes the dialog. The tap that opened it is not
            // repeated, so the user taps again to send the request.
            if (showAgreementDialog) {
                LoginAgreementDialog(
                    onDismiss = { showAgreementDialog = false },
                    onAgree = {
                        onAgreementCheckedChange(true)
                        showAgreementDialog = false
                    },
                    onOpenUserAgreement = onOpenUserAgreement,
                    onOpenPrivacyPolicy = onOpenPrivacyPolicy
                )
            }
        }
    }
}
