/*
 * Offers the account gateway's operations as suspending calls. Each takes a trace id and reports
 * an OperationResult. Instead of a getter and a change listener, the current session is published
 * as a StateFlow. Sign-in, registration completion and the linking call return the resulting
 * AccountSession. Code sending, password reset, logout and deletion return Unit. Registration
 * takes two calls: requestRegistrationCode, then completeRegistration with the challenge id.
 */
package com.brivaza.airpush.domain

import com.brivaza.airpush.core.model.AccountSession
import com.brivaza.airpush.core.model.OperationResult
import com.brivaza.airpush.core.model.RegistrationChallenge
import kotlinx.coroutines.flow.StateFlow

interface AccountRepository {
    /**
     * The value is nullable, so collectors must handle a state that holds no session.
     */
    val accountSession: StateFlow<AccountSession?>

    suspend fun authenticateGoogle(
        idToken: String,
        fallbackSession: AccountSession?,
        traceId: String,
    ): OperationResult<AccountSession>

    suspend fun authenticatePassword(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession>

    suspend fun sendEmailCode(email: String, traceId: String): OperationResult<Unit>

    suspend fun authenticateEmail(
        email: String,
        code: String,
        traceId: String,
    ): OperationResult<AccountSession>

    suspend fun requestRegistrationCode(
        email: String,
        password: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<RegistrationChallenge>

    suspend fun completeRegistration(
        challengeId: String,
        code: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession>

    suspend fun requestPasswordReset(
        email: String,
        idempotencyKey: String,
        traceId: String,
    ): OperationResult<Unit>

    /**
     * Carries one idempotency key for the login and another for linking the Google token, plus a
     * single trace id for both steps.
     */
    suspend fun authenticatePasswordAndLinkGoogle(
        email: String,
        password: String,
        loginIdempotencyKey: String,
        idToken: String,
        linkIdempotencyKey: String,
        traceId: String,
    ): OperationResult<AccountSession>

    suspend fun logout(traceId: String): OperationResult<Unit>

    suspend fun deleteAccount(traceId: String): OperationResult<Unit>
}
