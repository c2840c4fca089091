/*
 * Declares the blocking account backend: reading the current session, signing in with a Google
 * token, password or emailed code, two-step registration, password reset, combined password login
 * with Google linking, logout and account deletion. Every call except currentSession and the
 * listener setter returns an AccountGatewayResult, whose failure carries an error code and a retry
 * flag. Registration is a two-call sequence: requestRegistrationCode returns a challenge, then
 * completeRegistration takes a challenge id and the code.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.RegistrationChallenge

interface AccountGateway {
    fun currentSession(): AccountSession?

    fun authenticateGoogle(
        idToken: String,
        fallbackSession: AccountSession?,
    ): AccountGatewayResult<AccountSession>

    fun authenticatePassword(
        email: String,
        password: String,
        idempotencyKey: String,
    ): AccountGatewayResult<AccountSession>

    fun sendEmailCode(email: String): AccountGatewayResult<Unit>

    fun authenticateEmail(email: String, code: String): AccountGatewayResult<AccountSession>

    fun requestRegistrationCode(
        email: String,
        password: String,
        idempotencyKey: String,
    ): AccountGatewayResult<RegistrationChallenge>

    fun completeRegistration(
        challengeId: String,
        code: String,
        idempotencyKey: String,
    ): AccountGatewayResult<AccountSession>

    fun requestPasswordReset(
        email: String,
        idempotencyKey: String,
    ): AccountGatewayResult<Unit>

    /**
     * Takes one idempotency key for the password login and a separate one for linking the Google
     * token.
     */
    fun authenticatePasswordAndLinkGoogle(
        email: String,
        password: String,
        loginIdempotencyKey: String,
        idToken: String,
        linkIdempotencyKey: String,
    ): AccountGatewayResult<AccountSession>

    fun logout(): AccountGatewayResult<Unit>

    fun deleteAccount(): AccountGatewayResult<Unit>

    /**
     * The callback receives no arguments, so a listener learns only that the session changed and
     * must read the new state through currentSession.
     */
    fun setSessionChangedListener(listener: () -> Unit)
}
