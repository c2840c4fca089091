/*
 * Draws a sign-up form and turns its input into account actions for the caller. Email, password,
 * confirmation and code live in local state, and fixed rules derive from them whether a code may
 * be requested or registration completed. The single primary button sends RequestRegistrationCode
 * until the caller supplies a challengeId together with a six-digit code and a valid password, and
 * after that it sends CompleteRegistration. The caller's resendAfterSeconds drives a saved
 * countdown that blocks re-requests. Password, confirmation and code are cleared when a session
 * appears or the screen is disposed, and validation failures open dialogs or go to
 * onLocalValidationError.
 */
package com.brivaza.airpush.feature.mine

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivaza.airpush.core.designsystem.AirPushAuthenticationHeaderGradient
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Input is cut to this length as it is typed, and isValidAccountPassword also rejects anything
 * longer.
 */
private const val ACCOUNT_PASSWORD_MAX_LENGTH = 64
/**
 * Only isValidAccountPassword enforces this, when the button is pressed, so a shorter matching
 * pair still leaves the button enabled.
 */
private const val ACCOUNT_PASSWORD_MIN_LENGTH = 12

@Composable
fun RegisterScreen(
    uiState: AccountUiState,
    message: String?,
    isErrorMessage: Boolean,
    challengeId: String?,
    resendAfterSeconds: Long,
    agreementChecked: Boolean,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onAction: (AccountUiAction) -> Unit,
    onBack: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onLocalValidationError: (String) -> Unit,
    modifier: Modifier
) {
    // Only the email uses rememberSaveable. The secret fields below use plain remember, so they
    // are lost, not restored, when the activity is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var confirmVisible by rememberSaveable { mutableStateOf(false) }
    var showAgreementDialog by rememberSaveable { mutableStateOf(false) }
    var showPasswordFormatDialog by rememberSaveable { mutableStateOf(false) }
    var showCodeErrorDialog by rememberSaveable { mutableStateOf(false) }
    // Both countdown values are saveable, so a recreated screen can carry on an existing
    // countdown.
    var cooldownSeconds by rememberSaveable { mutableLongStateOf(0L) }
    var countdownChallenge by rememberSaveable { mutableStateOf("") }

    // Runs when the session value changes. A non-null session clears the secrets and hides them
    // again but keeps the email.
    LaunchedEffect(uiState.session) {
        if (uiState.session != null) {
            password = ""
            confirmPassword = ""
            code = ""
            passwordVisible = false
            confirmVisible = false
        }
    }

    // Clear sensitive fields when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            password = ""
            confirmPassword = ""
            code = ""
            passwordVisible = false
            confirmVisible = false
        }
    }

    // A blank or null challengeId means no code has been issued yet, so the code field is hidden
    // and the button requests a code.
    val challengeActive = !challengeId.isNullOrBlank()
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    val passwordReady = password == confirmPassword
    val formCompleted = password.isNotBlank() && confirmPassword.isNotBlank()
    // Password format is not part of this gate. It is checked only on click, so a failing password
    // opens the format dialog instead of disabling the button.
    val canRequestCode = emailValid && formCompleted && passwordReady
    // Example: a valid email, "abc123abc123" entered twice, an active challenge and code "123456"
    // make this true, so the button switches to completing registration.
    val canComplete = challengeActive && code.length == 6 && isValidAccountPassword(password) && canRequestCode

    val emailInvalidMessage = stringResource(R.string.register_email_invalid)
    val passwordFormatMessage = stringResource(R.string.register_password_format_message)
    val passwordFormatTitle = stringResource(R.string.register_password_format_title)
    val codeErrorTitle = stringResource(R.string.register_code_error_title)
    val passwordMismatchMessage = stringResource(R.string.register_password_mismatch_message)
    val sendingMessage = stringResource(R.string.register_sending_code)
    val requestMessage = stringResource(R.string.register_send_code)
    val resendMessage = stringResource(R.string.register_resend_code)
    // Rebuilt on each recomposition, so the label follows every one-second tick of
    // cooldownSeconds.
    val countdownMessage = stringResource(R.string.register_resend_countdown, cooldownSeconds)

    // A code error is detected by comparing the message text with the localized title string. The
    // effect fires only when message or isErrorMessage changes, so the same error repeated without
    // a change does not reopen the dialog.
    LaunchedEffect(message, isErrorMessage) {
        if (isErrorMessage && message == codeErrorTitle) {
            showCodeErrorDialog = true
        }
    }

    // Each new challenge starts with an empty code, so digits typed for an earlier code are never
    // submitted with it.
    LaunchedEffect(challengeId) {
        if (!challengeId.isNullOrBlank()) {
            code = ""
        }
    }

    // Counts down one second per loop. The effect is cancelled and restarted whenever challengeId
    // or resendAfterSeconds changes, and no challenge or a non-positive delay resets the countdown
    // to zero.
    LaunchedEffect(challengeId, resendAfterSeconds) {
        if (challengeId.isNullOrBlank() || resendAfterSeconds <= 0L) {
            cooldownSeconds = 0L
            return@LaunchedEffect
        }
        // A recreated page goes on with its saved countdown instead of starting it again.
        if (countdownChallenge != "$challengeId/$resendAfterSeconds") {
            countdownChallenge = "$challengeId/$resendAfterSeconds"
            cooldownSeconds = resendAfterSeconds.coerceAtLeast(1L)
        }
        while (cooldownSeconds > 0L) {
            delay(1_000L)
            cooldownSeconds -= 1L
        }
    }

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
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 36f else 72f)))
                Text(
                    text = stringResource(R.string.register_title),
                    color = Color.White,
                    fontSize = metrics.scaledSp(27f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 24f else 40f)))
                // Whitespace is trimmed on every edit, so spaces cannot be entered anywhere in the
                // email.
                AccountInputField(metrics, email, { email = it.trim() }, stringResource(R.string.register_email_hint), KeyboardType.Email)
                Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                AccountPasswordField(metrics, password, { password = it.take(ACCOUNT_PASSWORD_MAX_LENGTH) }, stringResource(R.string.register_password_hint), passwordVisible) {
                    passwordVisible = !passwordVisible
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                AccountPasswordField(metrics, confirmPassword, { confirmPassword = it.take(ACCOUNT_PASSWORD_MAX_LENGTH) }, stringResource(R.string.register_confirm_password_hint), confirmVisible) {
                    confirmVisible = !confirmVisible
                }
                if (challengeActive) {
                    Spacer(modifier = Modifier.height(metrics.scaledDp(8f)))
                    // Non-digits are dropped, then the result is cut to six characters. Pasting
                    // "12-34 567" yields "123456".
                    AccountInputField(metrics, code, { code = it.filter(Char::isDigit).take(6) }, stringResource(R.string.register_code_hint), KeyboardType.Number)
                }
                Spacer(modifier = Modifier.height(metrics.scaledDp(28f)))
                // Both branches check the agreement first, so without it only the agreement dialog
                // appears. Each request carries a fresh random UUID string.
                val primaryAction = {
                    if (canComplete) {
                        requireAgreementOr(agreementChecked, { showAgreementDialog = true }) {
                            challengeId?.let {
                                onAction(AccountUiAction.CompleteRegistration(it, code, UUID.randomUUID().toString()))
                            }
                        }
                    } else {
                        requireAgreementOr(agreementChecked, { showAgreementDialog = true }) {
                            when {
                                !emailValid -> onLocalValidationError(emailInvalidMessage)
                                !isValidAccountPassword(password) -> showPasswordFormatDialog = true
                                !passwordReady -> onLocalValidationError(passwordMismatchMessage)
                                else -> onAction(AccountUiAction.RequestRegistrationCode(email, password, UUID.randomUUID().toString()))
                            }
                        }
                    }
                }
                // Labels are chosen by priority: completion states first, then sending, first
                // request, countdown, and finally resend.
                AccountPrimaryButton(
                    metrics = metrics,
                    text = when {
                        canComplete && uiState.isLoading -> stringResource(R.string.register_registering)
                        canComplete -> stringResource(R.string.register_complete)
                        uiState.isLoading -> sendingMessage
                        !challengeActive -> requestMessage
                        cooldownSeconds > 0L -> countdownMessage
                        else -> resendMessage
                    },
                    enabled = if (canComplete) !uiState.isLoading else (!uiState.isLoading && canRequestCode && (!challengeActive || cooldownSeconds <= 0L)),
                    onClick = primaryAction
                )
                Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 40f else 72f)))
                AgreementRow(metrics, agreementChecked, onAgreementCheckedChange, onOpenUserAgreement, onOpenPrivacyPolicy)
                // The code error already appears as a dialog, so it is kept out of this inline
                // text to avoid showing it twice.
                if (!message.isNullOrBlank() && !(isErrorMessage && message == codeErrorTitle)) {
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

            if (showPasswordFormatDialog) {
                RegistrationValidationDialog(passwordFormatTitle, passwordFormatMessage) { showPasswordFormatDialog = false }
            }
            if (showCodeErrorDialog) {
                RegistrationValidationDialog(codeErrorTitle, null) { showCodeErrorDialog = false }
            }
            if (showAgreementDialog) {
                // Agreeing only ticks the checkbox through the caller and closes the dialog. The
                // action that was blocked does not run, so the user has to press the button again.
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

            // Declared last in the Box so it is drawn above the gradient and the scrolling column.
            AirPushSecondaryBackNavigation(
                contentDescription = stringResource(R.string.profile_back),
                iconTint = Color.White,
                onBack = onBack,
                modifier = Modifier.statusBarsPadding()
            )
        }
    }
}

/**
 * Runs block only when agreementChecked is true and otherwise calls showAgreementDialog, so
 * exactly one of the two lambdas runs per call.
 */
internal fun requireAgreementOr(agreementChecked: Boolean, showAgreementDialog: () -> Unit, block: () -> Unit) {
    if (agreementChecked) block() else showAgreementDialog()
}

/**
 * Accepts ASCII letters and digits only, 12 to 64 characters long, with at least one of each.
 * "Password1234" passes, "abcdefghijkl" fails for lack of a digit, and "Pässword1234" fails on the
 * non-ASCII letter.
 */
internal fun isValidAccountPassword(password: String): Boolean {
    if (password.length !in ACCOUNT_PASSWORD_MIN_LENGTH..ACCOUNT_PASSWORD_MAX_LENGTH) return false
    val hasLetter = password.any { 'A' <= it && it <= 'Z' || 'a' <= it && it <= 'z' }
    val hasDigit = password.any { '0' <= it && it <= '9' }
    val allAllowed = password.all { 'A' <= it && it <= 'Z' || 'a' <= it && it <= 'z' || '0' <= it && it <= '9' }
    return hasLetter && hasDigit && allAllowed
}

/**
 * usePlatformDefaultWidth = false lets the Box cover the whole window as a dimmed backdrop.
 * Tapping that backdrop, pressing back or tapping outside all call onDismiss.
 */
@Composable
internal fun RegistrationValidationDialog(title: String, description: String?, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x80000000))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // The card is shorter without a description: 136 dp instead of 172 dp, with slightly
            // more top padding so the title and icon stay balanced.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(if (description == null) 136.dp else 172.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable(onClick = {})
                    .padding(top = if (description == null) 26.dp else 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = Color(0xF2000000), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // With a description, 12 dp spacers sit around it. Without one, a single 18 dp
                // spacer separates the title from the icon.
                if (description != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(description, color = Color(0xBF000000), fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                } else {
                    Spacer(modifier = Modifier.height(18.dp))
                }
                Box(
                    modifier = Modifier.size(42.dp).clip(CircleShape).background(Color(0xFFFF7070)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("i", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
