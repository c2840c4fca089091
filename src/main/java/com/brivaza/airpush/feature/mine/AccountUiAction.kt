/*
 * Defines the closed set of account requests the account UI can raise, so a when expression over
 * them can cover every case without an else branch. Each variant carries only the inputs its
 * request needs. The password registration, registration completion, password sign-in and password
 * reset requests also carry an idempotency key alongside their other inputs.
 */
package com.brivaza.airpush.feature.mine

import com.brivaza.airpush.core.model.AccountSession

sealed interface AccountUiAction {
    data class SendEmailCode(val email: String) : AccountUiAction
    data class RequestRegistrationCode(
        val email: String,
        val password: String,
        val idempotencyKey: String,
    ) : AccountUiAction
    data class CompleteRegistration(
        val challengeId: String,
        val code: String,
        val idempotencyKey: String,
    ) : AccountUiAction
    data class AuthenticatePassword(
        val email: String,
        val password: String,
        val idempotencyKey: String,
    ) : AccountUiAction
    data class AuthenticateEmail(val email: String, val code: String) : AccountUiAction
    data object RequestGoogleSignIn : AccountUiAction
    /**
     * fallbackSession is nullable, so a Google credential can be submitted with or without an
     * accompanying session.
     */
    data class SubmitGoogleCredential(
        val idToken: String,
        val fallbackSession: AccountSession?,
    ) : AccountUiAction
    data class ReportGoogleFailure(val code: String) : AccountUiAction
    data class RequestPasswordReset(
        val email: String,
        val idempotencyKey: String,
    ) : AccountUiAction
    /**
     * Logout and DeleteAccount carry no data and act on whatever account is current.
     */
    data object Logout : AccountUiAction
    data object DeleteAccount : AccountUiAction
}
