/*
 * Turns one-shot account events from the view model into writes on Compose state holders supplied
 * by the caller. These holders cover the change-password and forgot-password flags, a shared
 * banner message with its error flag, and the pending registration challenge with its resend
 * delay. The composable resolves all localized strings during composition. A LaunchedEffect then
 * collects the uiEffect flow and updates the holders as each effect arrives. Failure codes become
 * text through accountFailureMessage, a pure function that checks exact codes before falling back
 * to prefix-stripped names. MainActivity.collectAccountEffects is a second path that feeds the
 * same flow to an AccountEffectFlowCollector built from accountEffectHandler.
 */
package com.brivaza.airpush.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brivaza.airpush.feature.mine.AccountUiEffect
import com.brivaza.airpush.feature.mine.AccountViewModel
import com.brivaza.airpush.phone.R
import java.util.Locale

/**
 * Emits no UI of its own and only writes the passed holders, except that it reads
 * isChangePasswordSubmitting to tell whether a change-password submit is pending.
 */
@Composable
internal fun AccountEffectCollector(
    accountViewModel: AccountViewModel,
    isChangePasswordSubmitting: MutableState<Boolean>,
    isChangePasswordLinkSent: MutableState<Boolean>,
    changePasswordError: MutableState<String?>,
    isForgotResetLinkSent: MutableState<Boolean>,
    accountMessage: MutableState<String?>,
    accountMessageIsError: MutableState<Boolean>,
    registrationChallengeId: MutableState<String?>,
    registrationResendAfterSeconds: MutableState<Long>
) {
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the coroutine below; the network-error text also serves as the NETWORK mapping in
    // accountFailureMessage.
    val changePasswordNetworkError = stringResource(R.string.ui_network_error)
    val loginFailedMessage = stringResource(R.string.ui_login_failed)
    val googleNotConfiguredMessage = stringResource(R.string.login_page_google_not_configured)
    val googleLinkRequiredMessage = stringResource(R.string.login_page_google_link_required_message)
    val registerCodeSentMessage = stringResource(R.string.register_page_code_sent)
    val accountMissingMessage = stringResource(R.string.login_page_account_missing_message)
    val passwordErrorMessage = stringResource(R.string.login_page_password_error)
    val registerCodeErrorMessage = stringResource(R.string.register_page_code_error)
    val emailRegisteredMessage = stringResource(R.string.register_page_email_registered_message)
    val emailInvalidMessage = stringResource(R.string.ui_email_invalid)
    val codeInvalidMessage = stringResource(R.string.ui_code_invalid)
    val tooFrequentMessage = stringResource(R.string.ui_too_frequent_retry)
    val emailSendFailedMessage = stringResource(R.string.ui_email_send_failed)
    val userDisabledMessage = stringResource(R.string.ui_user_disabled)
    val operationRetryMessage = stringResource(R.string.ui_operation_retry)

    // Keyed on the view model, so collection restarts only when a different instance is passed,
    // and it is cancelled when this composable leaves composition.
    LaunchedEffect(accountViewModel) {
        accountViewModel.uiEffect.collect { effect ->
            when (effect) {
                // These effects change no holder in this collector.
                AccountUiEffect.LaunchGoogleSignIn -> Unit
                is AccountUiEffect.PasswordResetRequested -> {
                    // Only a reset started from the change-password form flips that form's flags,
                    // so a reset from the forgot-password flow leaves it untouched; the
                    // forgot-password flag is set in both cases.
                    if (isChangePasswordSubmitting.value) {
                        isChangePasswordSubmitting.value = false
                        isChangePasswordLinkSent.value = true
                        changePasswordError.value = null
                    }
                    isForgotResetLinkSent.value = true
                    // A success clears any earlier banner, including a leftover error, and marks
                    // it non-error.
                    accountMessage.value = null
                    accountMessageIsError.value = false
                }

                is AccountUiEffect.PasswordResetFailed -> {
                    // Every reset failure is reported with the fixed network-error text, both in
                    // the form and in the banner, whatever the effect carries.
                    if (isChangePasswordSubmitting.value) {
                        isChangePasswordSubmitting.value = false
                        changePasswordError.value = changePasswordNetworkError
                    }
                    accountMessage.value = changePasswordNetworkError
                    accountMessageIsError.value = true
                }

                is AccountUiEffect.RegistrationCodeSent -> {
                    // Both values overwrite any earlier challenge, so a fresh code send replaces
                    // the one that was pending.
                    registrationChallengeId.value = effect.challengeId
                    registrationResendAfterSeconds.value = effect.resendAfterSeconds
                    accountMessage.value = registerCodeSentMessage
                    accountMessageIsError.value = false
                }

                is AccountUiEffect.EmailCodeSent -> {
                    accountMessage.value = null
                    accountMessageIsError.value = false
                }

                is AccountUiEffect.LoginCompleted -> {
                    accountMessage.value = null
                    accountMessageIsError.value = false
                }

                AccountUiEffect.LogoutCompleted -> Unit

                AccountUiEffect.GoogleAccountLinkRequired -> {
                    accountMessage.value = googleLinkRequiredMessage
                    accountMessageIsError.value = true
                }

                is AccountUiEffect.GoogleFailure -> {
                    // Only the configuration-missing code gets its own text; every other Google
                    // code falls back to the generic login failure, matching the split
                    // accountFailureMessage makes for account_google_ codes.
                    accountMessage.value = when (effect.code) {
                        "account_google_configuration_missing" -> googleNotConfiguredMessage
                        else -> loginFailedMessage
                    }
                    accountMessageIsError.value = true
                }

                is AccountUiEffect.ShowFailure -> {
                    // All remaining failure texts are passed in as arguments, which keeps the
                    // mapping free of Android resources.
                    accountMessage.value = accountFailureMessage(
                        code = effect.code,
                        loginFailedMessage = loginFailedMessage,
                        googleNotConfiguredMessage = googleNotConfiguredMessage,
                        accountMissingMessage = accountMissingMessage,
                        passwordErrorMessage = passwordErrorMessage,
                        registerCodeErrorMessage = registerCodeErrorMessage,
                        emailRegisteredMessage = emailRegisteredMessage,
                        emailInvalidMessage = emailInvalidMessage,
                        codeInvalidMessage = codeInvalidMessage,
                        tooFrequentMessage = tooFrequentMessage,
                        emailSendFailedMessage = emailSendFailedMessage,
                        userDisabledMessage = userDisabledMessage,
                        networkErrorMessage = changePasswordNetworkError,
                        operationRetryMessage = operationRetryMessage
                    )
                    accountMessageIsError.value = true
                }

                AccountUiEffect.AccountDeleted -> Unit
                is AccountUiEffect.AccountDeletionFailed -> Unit
            }
        }
    }
}

// Maps an account error code to the matching user-facing message.
fun accountFailureMessage(
    code: String,
    loginFailedMessage: String,
    googleNotConfiguredMessage: String,
    accountMissingMessage: String,
    passwordErrorMessage: String,
    registerCodeErrorMessage: String,
    emailRegisteredMessage: String,
    emailInvalidMessage: String,
    codeInvalidMessage: String,
    tooFrequentMessage: String,
    emailSendFailedMessage: String,
    userDisabledMessage: String,
    networkErrorMessage: String,
    operationRetryMessage: String
): String {
    // Several server and HTTP spellings of a missing account all collapse onto one message.
    val accountNotFoundCodes = setOf(
        "account_airpush_account_not_found",
        "account_airpush_account_not_registered",
        "account_airpush_email_not_found",
        "account_airpush_email_not_registered",
        "account_http_404"
    )
    // The configuration code must be matched before the account_google_ prefix test below, which
    // would otherwise catch it and return the login-failed text.
    return when (code) {
        "account_google_configuration_missing" -> googleNotConfiguredMessage
        else -> when {
            code.startsWith("account_google_") -> loginFailedMessage
            code in accountNotFoundCodes -> accountMissingMessage
            // account_1003 and the two credential codes share the password-error text.
            code == "account_1003" -> passwordErrorMessage
            code == "account_airpush_password_invalid" -> passwordErrorMessage
            code == "account_airpush_invalid_credentials" -> passwordErrorMessage
            code == "account_airpush_email_code_invalid" -> registerCodeErrorMessage
            // After this exact check, leftover codes lose the account_ prefix and are upper-cased
            // with Locale.US so the result does not depend on the device locale. For example,
            // account_rate_limited and RATE_LIMITED both yield the too-frequent text, and
            // account_http_500 becomes HTTP_500 and ends at the retry message.
            code == "account_airpush_email_already_registered" -> emailRegisteredMessage
            else -> when (code.removePrefix("account_").uppercase(Locale.US)) {
                "BAD_REQUEST" -> emailInvalidMessage
                "CODE_INVALID" -> codeInvalidMessage
                "RATE_LIMITED" -> tooFrequentMessage
                "MAIL_SEND_FAILED" -> emailSendFailedMessage
                "USER_DISABLED" -> userDisabledMessage
                "NETWORK" -> networkErrorMessage
                else -> operationRetryMessage
            }
        }
    }
}

/**
 * Sends each effect to an AccountEffectFlowCollector wrapping accountEffectHandler, and suspends
 * for as long as the flow keeps emitting or until the calling coroutine is cancelled.
 */
internal suspend fun MainActivity.collectAccountEffects() {
    accountViewModel.uiEffect.collect(AccountEffectFlowCollector(accountEffectHandler))
}
