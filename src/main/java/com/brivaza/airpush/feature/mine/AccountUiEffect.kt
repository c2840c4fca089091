/*
 * Defines the one-shot events the account screen can emit, as a closed set so a `when` over them
 * can be exhaustive. Payload-free outcomes are singleton objects, while sign-in, code and reset
 * events carry the email or challenge data they need. Each failure variant carries only a string
 * code.
 */
package com.brivaza.airpush.feature.mine

sealed interface AccountUiEffect {
    data class LoginCompleted(val email: String?) : AccountUiEffect

    data object AccountDeleted : AccountUiEffect

    data object LogoutCompleted : AccountUiEffect

    data object LaunchGoogleSignIn : AccountUiEffect

    data object GoogleAccountLinkRequired : AccountUiEffect

    data class EmailCodeSent(
        val email: String,
    ) : AccountUiEffect

    /**
     * The resend delay is a `Long` count of seconds, paired with the challenge id that this
     * registration code belongs to.
     */
    data class RegistrationCodeSent(
        val challengeId: String,
        val resendAfterSeconds: Long,
    ) : AccountUiEffect

    data class PasswordResetRequested(
        val email: String,
    ) : AccountUiEffect

    data class GoogleFailure(
        val code: String,
    ) : AccountUiEffect

    data class PasswordResetFailed(
        val code: String,
    ) : AccountUiEffect

    data class AccountDeletionFailed(
        val code: String,
    ) : AccountUiEffect

    data class ShowFailure(
        val code: String,
    ) : AccountUiEffect
}
